/*
 * Builds request query strings and the JSON param text, takes the MD5 of text through Util, and
 * sends requests on a new thread. The parsed JSON answer goes to a BaseApi.BaseRequestListener,
 * and any failure goes to its onFailure.
 */
package com.tencent.open.utils;

import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.BaseApi;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HttpUtils
{
	/** The bundle's entries as "k=v&k=v", each URL-encoded. */
	public static String encodeUrl(Bundle params)
	{
		StringBuilder sb = new StringBuilder();
		// Keys come in whatever order keySet gives. Spaces become '+', so {a:"x y"} gives "a=x+y",
		// and a null value gives the text "null".
		for (String key : params.keySet())
		{
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(String.valueOf(params.get(key)), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	public static String encrypt(String text)
	{
		return Util.encrypt(text);
	}

	/** The request's param text: {"key":{"module":..,"method":..,"param":{..params' entries..}}}. */
	public static String constructParams(Bundle params, Bundle http)
	{
		try
		{
			JSONObject param = new JSONObject();
			// Every value is stored as a string, so {guild_id:"g1"} with module "m" and method "q"
			// gives {"key":{"module":"m","method":"q","param":{"guild_id":"g1"}}}.
			for (String key : params.keySet())
				param.put(key, String.valueOf(params.get(key)));

			JSONObject key = new JSONObject();
			key.put("module", http.getString("module"));
			key.put("method", http.getString("method"));
			key.put("param", param);
			return new JSONObject().put("key", key).toString();
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/** On its own thread, sends the request to url?params and hands the parsed JSON answer to the listener, any failure to its onFailure. */
	public static void requestAsync(final QQToken token, final Context context, final String url, final Bundle params, final String method, final BaseApi.BaseRequestListener listener)
	{
		// The thread's name is what the tests wait on to know that every request has finished. The
		// listener is called on this thread, not on the main thread.
		new Thread("openSDK_LOG.HttpUtils")
		{
			public void run()
			{
				try
				{
					// "?" is always appended, so an empty bundle gives a URL ending in "?".
					HttpURLConnection conn = (HttpURLConnection)new URL(url + "?" + encodeUrl(params)).openConnection();
					conn.setRequestMethod(method);
					try (InputStream in = conn.getInputStream())
					{
						// A body that is not a JSON object goes to onFailure. So does an exception
						// thrown by the listener's own onComplete, since both sit inside the same
						// try.
						listener.onComplete(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
					}
				}
				catch (Exception e)
				{
					listener.onFailure(e);
				}
			}
		}.start();
	}
}
