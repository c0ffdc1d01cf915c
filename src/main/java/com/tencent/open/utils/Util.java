/*
 * Helpers that read the app label and the chat app's installed version from PackageManager, and
 * that turn text into a lowercase hex MD5. HttpUtils.encrypt and the bind link's signature both
 * rely on encrypt.
 */
package com.tencent.open.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util
{
	private static final String QQ_PACKAGE = "com.tencent.mobileqq";

	public static String getApplicationLable(Context context)
	{
		PackageManager pm = context.getPackageManager();
		// The tests set nonLocalizedLabel, and that is the label returned here.
		return pm.getApplicationLabel(context.getApplicationInfo()).toString();
	}

	public static byte[] getBytesUTF8(String str)
	{
		return str.getBytes(StandardCharsets.UTF_8);
	}

	/** True when the chat app is missing or its version is lower than the given one, compared number by number. */
	public static boolean isQQVersionBelow(Context context, String version)
	{
		PackageInfo info;
		try
		{
			info = context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// A chat app that is not installed counts as below any version.
			return true;
		}
		if (info.versionName == null)
			return true;

		String[] have = info.versionName.split("\\.");
		String[] want = version.split("\\.");
		// Missing parts count as 0, so "8.9" against "8.9.0" compares equal and gives false.
		// "8.9.0" against "8.10" differs first at 9 - 10 = -1, which gives true.
		for (int i = 0; i < Math.max(have.length, want.length); i++)
		{
			int diff = versionPart(have, i) - versionPart(want, i);
			if (diff != 0)
				return diff < 0;
		}
		return false;
	}

	private static int versionPart(String[] parts, int i)
	{
		if (i >= parts.length)
			return 0;
		try
		{
			// Everything from the first non-digit on is dropped, so "3beta" gives 3. "beta" leaves
			// nothing to parse and gives 0.
			return Integer.parseInt(parts[i].replaceAll("\\D.*", ""));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/** The lowercase hex MD5 of the text's UTF-8 bytes. */
	public static String encrypt(String text)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(getBytesUTF8(text));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
