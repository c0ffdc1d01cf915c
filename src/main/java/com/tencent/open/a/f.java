/*
 * Static wrappers over android.util.Log that pass the tag and message through unchanged. The
 * reporter in d logs through c at info level.
 */
package com.tencent.open.a;

import android.util.Log;

/** The library's log: a, b, c, d, e write at verbose, debug, info, warn and error. */
public class f
{
	public static void a(String tag, String msg)
	{
		Log.v(tag, msg);
	}

	public static void b(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	/**
	 * This is the only level with an overload that also logs a Throwable.
	 */
	public static void b(String tag, String msg, Throwable tr)
	{
		Log.d(tag, msg, tr);
	}

	public static void c(String tag, String msg)
	{
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg)
	{
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, msg);
	}
}
