/*
 * Static logging helpers that pass each tag and message unchanged to the same level of
 * android.util.secutil.Log, plus a pass-through that turns a throwable's stack trace into a
 * string.
 */
package com.samsung.knox.rcp.components.util;

public class KnoxLog {
			
		public static void v(String tag,String msg){
			android.util.secutil.Log.v(tag,msg);
		}
		public static void d(String tag,String msg){
			android.util.secutil.Log.d(tag,msg);
		}
		public static void i(String tag,String msg){
			android.util.secutil.Log.i(tag,msg);
		}
		public static void w(String tag,String msg){
			android.util.secutil.Log.w(tag,msg);
		}
		public static void e(String tag,String msg){
			android.util.secutil.Log.e(tag,msg);
		}
		public static String getStackTraceString(Throwable tr){
			return android.util.secutil.Log.getStackTraceString(tr);
	}
	
}
