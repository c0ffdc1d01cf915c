/*
 * Calling install again with another versionName changes the version the library reads. remove
 * drops both the activity and the package, so no link can be resolved.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the chat app, which can't be had here: installs the package com.tencent.mobileqq with a given
 * versionName in Robolectric's package manager, with one activity that takes VIEW links of the mqqapi and
 * mqqopensdkapi schemes. The links that the library starts are read back from Robolectric.
 */
public final class ChatApp
{
	public static final String PACKAGE = "com.tencent.mobileqq";
	private static final ComponentName ACTIVITY = new ComponentName(PACKAGE, PACKAGE + ".LinkActivity");

	public static void install(Context context, String versionName) throws PackageManager.NameNotFoundException
	{
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.versionName = versionName;
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		pm.installPackage(info);

		pm.addActivityIfNotPresent(ACTIVITY);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("mqqapi");
		filter.addDataScheme("mqqopensdkapi");
		pm.addIntentFilterForActivity(ACTIVITY, filter);
	}

	public static void remove(Context context)
	{
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		pm.removeActivity(ACTIVITY);
		pm.removePackage(PACKAGE);
	}
}
