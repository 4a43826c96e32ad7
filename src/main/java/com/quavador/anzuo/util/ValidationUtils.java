package com.quavador.anzuo.util;

import android.text.TextUtils;

import java.util.ArrayList;

public final class ValidationUtils {
  public static final int    EMPTY_INT        = 0 ;
  public static final long   EMPTY_LONG       = 0 ;
  public static final String EMPTY_STRING     = "" ;
  public static final ArrayList<?> EMPTY_ARRAY_LIST = new ArrayList<Object>() ;
  /**
   * If the param is null, return an empty string else return the
   * parameter.
   * @param str
   * @return paramater or empty string and never return null
   */
  public static String nullToEmpty(String str) {
    return withDefault(str,EMPTY_STRING) ;
  }
  public static String str(Object obj) {
    return obj == null ? EMPTY_STRING : obj.toString() ;
  }
  /**
   * If the param is null, return the default value else return the
   * parameter.
   * @param str
   * @param defaultValue
   * @return paramater or defaultValue
   */
  public static String withDefault(String str, String defaultValue) {
    return str != null ? str : defaultValue ;
  }
  /**
   * Scores the password strength of a given word.
   *
   * Returns 0 if the password is empty or shorter than 6 characters.
   * Otherwise one point is given for the length, one for each kind of
   * character present (lowercase, uppercase, digit, symbol), one if no
   * character is repeated three or more times in a row, one for more than
   * 8 characters and one more for more than 10 characters.
   */
  public final static int checkPasswordStrength(String passwordStr) {
    if (TextUtils.isEmpty(passwordStr)||passwordStr.length()<6){
      return 0;
    }
    int result = 0 ;
    result += 1 ;// password must be at least 6 characters.
    boolean lowercase = false ;
    boolean upercase = false ;
    boolean digit = false ;
    boolean symbol = false ;

    // count for consecute same character or symbol.
    // eg, 1) aa is allowed, aaa is not allow
    int count = 0 ;
    int twinCount = 0 ;
    int prevJ = 0 ;

    char[] pwChar = passwordStr.toCharArray() ;
    for (int i = 0 ; i < pwChar.length ; i++) {
      char j = pwChar[i] ;
      if (j >= 'a' && j <= 'z') {
        if(!lowercase){
          result += 1 ;
          lowercase = true ;
        }
      } else if (j >= 'A' && j <= 'Z') {
        if(!upercase){
          result += 1 ;
          upercase = true ;
        }
      } else if (j >= '0' && j <= '9') {
        if(!digit){
          result += 1 ;
          digit = true ;
        }
      } else {
        if(!symbol){
          result += 1 ;
          symbol = true ;
        }
      }
      if (prevJ > 0) {
        if (prevJ == j) {
          twinCount += 1 ;
        } else {
          if (count < twinCount) {
            count = twinCount ;
          }
          twinCount = 0 ;
        }
      }
      prevJ = j ;
    }
    if (count < twinCount) {
      count = twinCount ;
    }
    if (count < 2) {
      result += 1 ;
    }
    if(passwordStr.length()>8){
      result+=1;
    }
    if(passwordStr.length()>10){
      result+=1;
    }
    return result ;
  }
}
