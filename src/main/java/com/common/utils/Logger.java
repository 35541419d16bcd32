/*
 * Thin wrappers over android.util.Log that prefix every message with ===>>. logDebug and logInfo
 * use the fixed tag DMRApplication.
 */
package com.common.utils;

import android.util.Log;

public class Logger {

     public static void verbose(String tag, String message){
        Log.v(tag,"===>>" + message);
     }
     public static void debug(String tag, String message){
         Log.d(tag,"===>>" + message);
     }
     public static void info(String tag, String message){
         Log.i(tag,"===>>" + message);
     }
    public static void warn(String tag, String message){
        Log.w(tag,"===>>" + message);
    }
    public static void error(String tag, String message){
        Log.e(tag,"===>>" + message);
    }
    public static void logDebug(String str){
        Log.d("DMRApplication","===>>" + str);
    }
    public static void logInfo(String str){
        Log.i("DMRApplication","===>>" + str);
    }
}
