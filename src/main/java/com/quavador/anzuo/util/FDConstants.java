/*
 * Holds a connection timeout in milliseconds, a log tag, and distinct int codes for handler
 * messages that report a network request's outcome and the start and stop of loading; the codes
 * are consecutive, with LOADING_STOP numbered just before LOADING_START.
 */
package com.quavador.anzuo.util;

public class FDConstants {
	//连接超时
	public static final int CONNECTION_TIMEOUT=10000;
	public static final String LOG_KEY="FastDevelop";

	public static final int HANDLER_CONNECTION_TIMEOUT=0X2711;
	public static final int HANDLER_NETWORK_EXCEPTION=0X2712;
	public static final int HANDLER_RESULT_ISNULL=0X2713;
	public static final int HANDLER_NETWORK_DISABLE=0X2714;
	public static final int HANDLER_SUCCESS=0X2715;
	public static final int HANDLER_FAIL=0X2716;
	public static final int HANDLER_SERVICER_ERROR=0X2717;
	public static final int HANDLER_NO_DATA=0X2718;
	public static final int HANDLER_LOADING_START=0X271A;
	public static final int HANDLER_LOADING_STOP=0X2719;

}
