/*
 * a() returns the one shared instance. A report joins its fields as key=value pairs separated by
 * spaces and writes them through f.c, so a null field shows as "null".
 */
package com.tencent.open.b;

import com.tencent.open.a.f;

/** The operation reporter: each report is written as one log line (there is no stats server). */
public class d
{
	private static final d instance = new d();

	public static d a()
	{
		return instance;
	}

	public void a(String openId, String appId, String action, String type, String subType, String result)
	{
		f.c("openSDK_LOG.Report", "openid=" + openId + " appid=" + appId + " action=" + action + " type=" + type + " subtype=" + subType + " result=" + result);
	}
}
