/*
 * Wraps android.util.Log so that messages at every level are written only while the static debug
 * flag is true, and a null tag or message is replaced with the text (null).
 */
package com.pelnedor.android.util;

import android.util.Log;

public final class LogUtil {
	
	/**
	 * Starts false, so nothing is logged at any level until code elsewhere sets it to true.
	 */
	public static boolean debug = false;

    public static void d(String tag, String msg) {
    	if (debug == true) {
    		Log.d((tag == null ? "(null)" : tag), (msg == null ? "(null)" : msg));
    	}
    }
    
    public static void v(String tag, String msg) {
    	if (debug == true) {
    		Log.v((tag == null ? "(null)" : tag), (msg == null ? "(null)" : msg));
    	}
    }
    
    public static void i(String tag, String msg) {
    	if (debug == true) {
    		Log.i((tag == null ? "(null)" : tag), (msg == null ? "(null)" : msg));
    	}
    }
    
    public static void w(String tag, String msg) {
    	if (debug == true) {
    		Log.w((tag == null ? "(null)" : tag), (msg == null ? "(null)" : msg));
    	}
    }

    public static void e(String tag, String msg) {
    	if (debug == true) {
    		Log.e((tag == null ? "(null)" : tag), (msg == null ? "(null)" : msg));
    	}
    }
    
    public static void e(String tag, String msg, Throwable tr) {
    	if (debug == true) {
    		Log.e((tag == null ? "(null)" : tag), (msg == null ? "(null)" : msg), tr);
    	}
    }
}
