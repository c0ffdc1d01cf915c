/*
 * Base for the API classes that keep a QQToken. It gives subclasses a check that some activity can
 * handle an intent, a network check, the download URL, the network-down answer and the params
 * shared by every link. All of these read the context from Global, so Global.setContext must have
 * run first.
 */
package com.tencent.connect.common;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.open.utils.Global;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseApi
{
	private static final String DOWNLOAD_QQ_URL = "https://im.qq.com/download/";

	protected QQToken mToken;

	public BaseApi(QQToken token)
	{
		mToken = token;
	}

	protected boolean hasActivityForIntent(Intent intent)
	{
		// If Global has no context yet, getContext() returns null and this throws
		// NullPointerException.
		return !Global.getContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	protected String getCommonDownloadQQUrl(String text)
	{
		return DOWNLOAD_QQ_URL + text;
	}

	protected boolean checkNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager)Global.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null, and that counts as unavailable.
		return info != null && info.isConnected();
	}

	protected JSONObject unavailableNetworkJson()
	{
		try
		{
			// retCode -1 marks this local answer. The tests compare retMsg and expect no request
			// to reach the server.
			return new JSONObject().put("retCode", -1).put("retMsg", "当前网络不可用，请检查网络设置。");
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The string params common to every link: app id, device model and Android version. */
	protected Bundle composeActivityParams()
	{
		Bundle params = new Bundle();
		params.putString("appid", mToken.getAppId());
		params.putString("model", Build.MODEL);
		params.putString("os_version", Build.VERSION.RELEASE);
		return params;
	}

	/** The listener of HttpUtils.requestAsync: the parsed answer goes to onComplete, a failure to handleException. */
	public abstract static class BaseRequestListener
	{
		public abstract void onComplete(JSONObject response);

		protected abstract void handleException(Exception e);

		/**
		 * onFailure only forwards the exception, so subclasses implement handleException alone.
		 */
		public void onFailure(Exception e)
		{
			handleException(e);
		}
	}
}
