/*
 * Keeps ctx.getApplicationContext() even when it is given an Activity. A null ctx throws
 * NullPointerException, and getContext() returns null until setContext runs.
 */
package com.tencent.open.utils;

import android.content.Context;

/** The application context, set once by the game at start. */
public class Global
{
	private static Context context;

	public static void setContext(Context ctx)
	{
		context = ctx.getApplicationContext();
	}

	public static Context getContext()
	{
		return context;
	}
}
