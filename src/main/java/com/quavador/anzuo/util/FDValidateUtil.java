package com.quavador.anzuo.util;

/** Phone numbers of the two regions that SltMccActivity offers. */
public class FDValidateUtil {
	// +86: mainland mobile numbers, 11 digits starting with 13 to 19
	private static final String CHINA_MOBILE = "1[3-9]\\d{9}";
	// +852: Hong Kong numbers, 8 digits starting with 5, 6, 8 or 9
	private static final String HONG_KONG = "[5689]\\d{7}";

	public static boolean isPhoneNumber(String text) {
		return text != null && (text.matches(CHINA_MOBILE) || text.matches(HONG_KONG));
	}
}
