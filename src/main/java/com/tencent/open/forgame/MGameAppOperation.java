/*
 * Launches a messaging app through custom-scheme deep links for game social actions (adding a
 * friend, binding or joining a guild group) and calls a bind-group web service to query a bind,
 * check a join relation or unbind. The deep-link methods check the params Bundle, Base64-encode
 * most values into a query string, and show a download dialog when no activity handles the link or
 * the installed version is below 5.1.0. The three service calls share one flow: check the input
 * and the network, add appid, build and sign a parameter string, then send an async GET to
 * bindGroupUrl. Each call has its own private listener that reshapes the JSON reply into a small
 * object and hands it to the caller on the main thread. gameJoinQQGroup chains checkBindGroup and
 * then opens a deep link built from the group code and key it returns. Every method reads openid,
 * appid and access token from the shared mToken.
 */
package com.tencent.open.forgame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.BaseApi;
import com.tencent.open.TDialog;
import com.tencent.open.a.f;
import com.tencent.open.b.d;
import com.tencent.open.utils.Global;
import com.tencent.open.utils.HttpUtils;
import com.tencent.open.utils.Util;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public method is independent apart from the gameJoinQQGroup to checkBindGroup chain; all of
 * them depend on mToken being filled in, and the service calls need a logged-in openid.
 */
public class MGameAppOperation extends BaseApi
{
	/**
	 * Bundle keys callers use to fill params; the methods below read the same keys as string
	 * literals, so a constant and its literal must stay equal when either is changed.
	 */
	public static final String GAME_APP_KEY = "app_key";
	public static final String GAME_FRIEND_ADD_MESSAGE = "add_msg";
	public static final String GAME_FRIEND_LABEL = "friend_label";
	public static final String GAME_FRIEND_OPENID = "fopen_id";
	public static final String GAME_GROUP_CODE = "gc";
	public static final String GAME_GUILD_ID = "guild_id";
	public static final String GAME_GUILD_ZONE_ID = "zone_id";
	public static final String GAME_ROLE_ID = "role_id";
	public static final String GAME_SDK_VERSION = "is_from_game";
	public static final String GAME_UNION_ID = "unionid";
	public static final String GAME_UNION_NAME = "union_name";
	public static final String GAME_ZONE_ID = "zoneid";

	/**
	 * Single endpoint for unBindGroup, checkJoinGroup and checkBindGroup; which action runs is
	 * chosen by the module and method values inside the signed param string, not by the URL.
	 */
	private static String bindGroupUrl = "https://bindgroup.gamecenter.qq.com/cgi-bin/gc_bind_group_v2_async_fcgi";

	/**
	 * The token is stored by BaseApi as mToken and supplies the openid, appid and access token
	 * that every method below reads.
	 */
	public MGameAppOperation(QQToken token)
	{
		super(token);
	}

	/**
	 * Needs a non-null params Bundle with a non-empty fopen_id; without them it logs, makes the
	 * failure report and returns without any UI. friend_label, add_msg and the app label are
	 * optional and are appended only when non-empty.
	 */
	public void makeFriend(final Activity activity, final Bundle params)
	{
		f.c("openSDK_LOG.GameAppOperation", "-->makeFriend()  -- start");
		if (params == null)
		{
			f.e("openSDK_LOG.GameAppOperation", "-->makeFriend params is null");
			// The same report call with last argument "1" is made on every failure path of this
			// method; the launch path uses "0".
			d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDQQ.MAKEAFRIEND.XX", "14", "18", "1");

			return;
		}

		String fOpenid = params.getString("fopen_id");
		if (TextUtils.isEmpty(fOpenid))
		{
			f.e("openSDK_LOG.GameAppOperation", "-->make friend, fOpenid is empty.");
			d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDQQ.MAKEAFRIEND.XX", "14", "18", "1");

			return;
		}

		String label = params.getString("friend_label");
		String message = params.getString("add_msg");
		String appName = Util.getApplicationLable(activity);
		String openid = mToken.getOpenId();
		String appid = mToken.getAppId();

		f.a("openSDK_LOG.GameAppOperation", "-->make friend, fOpenid: " + fOpenid + " | label: " + label + " | message: " + message + " | openid: " + openid + " | appid:" + appid);

		// Values go in as Base64 with NO_WRAP so each one stays on a single line inside one query
		// parameter; for example "abc" becomes "YWJj".
		StringBuffer url = new StringBuffer("mqqapi://gamesdk/add_friend?src_type=app&version=1");

		url.append("&fopen_id=" + Base64.encodeToString(Util.getBytesUTF8(fOpenid), Base64.NO_WRAP));

		if (!TextUtils.isEmpty(openid))
			url.append("&open_id=" + Base64.encodeToString(Util.getBytesUTF8(openid), Base64.NO_WRAP));

		// appid is the only value here appended without Base64.
		if (!TextUtils.isEmpty(appid))
			url.append("&app_id=" + appid);

		if (!TextUtils.isEmpty(label))
			url.append("&friend_label=" + Base64.encodeToString(Util.getBytesUTF8(label), Base64.NO_WRAP));

		if (!TextUtils.isEmpty(message))
			url.append("&add_msg=" + Base64.encodeToString(Util.getBytesUTF8(message), Base64.NO_WRAP));

		if (!TextUtils.isEmpty(appName))
			url.append("&app_name=" + Base64.encodeToString(Util.getBytesUTF8(appName), Base64.NO_WRAP));

		// The flag is forwarded only when it is exactly "true", so the appended value is always
		// the Base64 of "true", which is "dHJ1ZQ==", and the extra report call runs only in that
		// case.
		String isFromGame = params.getString("is_from_game");
		if ((isFromGame != null) && ("true".equals(isFromGame)))
		{
			url.append("&is_from_game=" + Base64.encodeToString(Util.getBytesUTF8(isFromGame), Base64.NO_WRAP));

			d.a().a(mToken.getOpenId(), mToken.getAppId(), "2", "110", "1", "0");
		}

		f.a("openSDK_LOG.GameAppOperation", "-->make friend, url: " + url.toString());

		// An ACTION_VIEW intent on the custom-scheme URI; whether any installed activity resolves
		// it decides between launching and showing the download dialog.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url.toString()));

		// Short-circuit order means the version check runs only when a handler exists; a handler
		// on a version below 5.1.0 still gets the download dialog instead of the link.
		if ((!hasActivityForIntent(intent)) || (Util.isQQVersionBelow(activity, "5.1.0")))
		{
			f.d("openSDK_LOG.GameAppOperation", "-->make friend, there is no activity.");

			showDownloadPage(activity);

			d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDQQ.MAKEAFRIEND.XX", "14", "18", "1");
		}
		else
		{
			f.c("openSDK_LOG.GameAppOperation", "-->makeFriend target activity found, qqver greater than 5.1.0");
			// startActivity can still throw after resolution succeeded, so any exception falls
			// back to the same download dialog and failure report as the no-handler case.
			try
			{
				activity.startActivity(intent);
				d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDQQ.MAKEAFRIEND.XX", "14", "18", "0");
			}
			catch (Exception e)
			{
				f.b("openSDK_LOG.GameAppOperation", "-->make friend, start activity exception.", e);
				showDownloadPage(activity);

				d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDQQ.MAKEAFRIEND.XX", "14", "18", "1");
			}
		}

		f.c("openSDK_LOG.GameAppOperation", "-->makeFriend()  -- end");
	}

	/**
	 * Opens the download dialog on the common download URL built from an empty argument.
	 */
	private void showDownloadPage(final Activity activity)
	{
		showDownloadDialog(activity, getCommonDownloadQQUrl(""));
	}

	/**
	 * TDialog is given the activity, an empty first string, the url, no listener and the token; it
	 * needs an Activity, which is why callers holding only a Context check for one first.
	 */
	private void showDownloadDialog(final Activity activity, final String url)
	{
		new TDialog(activity, "", url, null, mToken).show();
	}

	/**
	 * Returns false on any failed precondition, after showing a toast; true only means the lookup
	 * request was handed to checkBindGroup, and the deep link is opened later from its callback.
	 * The network is checked first, so an offline caller gets false before params are looked at.
	 * checkBindGroup repeats the same field checks.
	 */
	public boolean gameJoinQQGroup(final Context context, final Bundle params)
	{
		f.c("openSDK_LOG.GameAppOperation", "gameJoinQQGroup() start");

		if (!checkNetworkAvailable())
		{
			Toast.makeText(context, "当前网络不可用，请检查网络设置。", Toast.LENGTH_SHORT).show();
			return false;
		}

		if (params == null)
		{
			Toast.makeText(context, "外部传参Bundle为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->gameJoinQQGroup, params is empty.");
			return false;
		}

		final String guildId = params.getString("guild_id");
		if (TextUtils.isEmpty(guildId))
		{
			Toast.makeText(context, "游戏公会ID为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->gameJoinQQGroup, game union id is empty.");
			return false;
		}

		final String zoneId = params.getString("zone_id");
		if (TextUtils.isEmpty(zoneId))
		{
			Toast.makeText(context, "游戏区域ID为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->gameJoinQQGroup, game zone id  is empty.");
			return false;
		}

		final String roleId = params.getString("role_id");
		if (TextUtils.isEmpty(roleId))
		{
			Toast.makeText(context, "游戏角色ID为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->gameJoinQQGroup, role id  is empty.");
			return false;
		}

		// Only this failure path makes a report call; the earlier ones only toast and log.
		if (TextUtils.isEmpty(mToken.getOpenId()))
		{
			Toast.makeText(context, "Openid为空，需要先登录。", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->gameJoinQQGroup, openid is empty.");
			d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDQQ.JOININGROUP.XX", "13", "18", "1");

			return false;
		}

		// CheckBindGroupListener delivers the reshaped reply through a main-looper handler, so
		// this callback runs on the main thread, where the Toast and startActivity below belong.
		checkBindGroup(context, params, new IUiListener()
		{
			public void onComplete(Object response)
			{
				JSONObject json = (JSONObject)response;
				String groupCode = null;
				String groupKey = null;
				String retMsg = null;
				int retCode = -1;

				// The keys are read in order inside one try, and any exception is swallowed; the
				// first missing key leaves it and every later value at its default. Because
				// CheckBindGroupListener omits keys whose value was null, a reply without retMsg
				// also leaves groupCode null and takes the error-toast branch.
				if (json != null)
				{
					try
					{
						retMsg = json.getString("retMsg");
						retCode = json.getInt("retCode");
						groupCode = json.getString("gc");
						groupKey = json.getString("group_key");
					}
					catch (Exception e)
					{
					}

				}

				// An empty group code means the lookup gave nothing usable; the toast shows
				// retCode and retMsg, and no intent is started.
				if (TextUtils.isEmpty(groupCode))
				{
					Toast.makeText(context, " 公会id查询群号出错！ retCode = " + retCode + " retMsg = " + retMsg, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Intent intent = new Intent();
					String openid = mToken.getOpenId();
					String appid = mToken.getAppId();
					String openKey = mToken.getAccessToken();

					// The inner url is already percent-encoded so its own separators do not split
					// the outer query; groupKey is appended raw as the last inner parameter, k.
					StringBuffer sbUrl = new StringBuffer("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + groupKey);
					if (!TextUtils.isEmpty(openid))
						sbUrl.append("&openid=" + Base64.encodeToString(Util.getBytesUTF8(openid), Base64.NO_WRAP));

					if (!TextUtils.isEmpty(appid))
						sbUrl.append("&appid=" + appid);

					if (!TextUtils.isEmpty(openKey))
					{
						// The access token is appended as is, without Base64, unlike openid.
						sbUrl.append("&openkey=" + openKey);
					}

					sbUrl.append("&is_from_game=true");
					// The group code is sent twice, as uin and as gc.
					sbUrl.append("&uin=" + groupCode);
					sbUrl.append("&guild_id=" + guildId);
					sbUrl.append("&zone_id=" + zoneId);
					sbUrl.append("&role_id=" + roleId);
					sbUrl.append("&gc=" + groupCode);

					intent.setData(Uri.parse(sbUrl.toString()));
					// The intent has only data and no action; if starting it throws, the download
					// dialog is shown only when the context is an Activity, because TDialog needs
					// one, and otherwise only the failure report is made.
					try
					{
						context.startActivity(intent);
						d.a().a(mToken.getOpenId(), mToken.getAppId(), "2", "111", "3", "0");
					}
					catch (Exception e)
					{
						d.a().a(mToken.getOpenId(), mToken.getAppId(), "2", "111", "3", "1");

						if ((context instanceof Activity))
							showDownloadPage((Activity)context);
					}
				}

				f.b("openSDK_LOG.GameAppOperation", "gameJoinQQGroup:  retCode = " + retCode + " retMsg = " + retMsg + " group code = " + groupCode + " group key = " + groupKey);
			}

			// onError and onCancel only log; a caller that already got true from gameJoinQQGroup
			// receives no further signal.
			public void onError(UiError e)
			{
				f.e("openSDK_LOG.GameAppOperation", "onError: " + e.errorMessage + "detail: " + e.errorDetail);
			}

			public void onCancel()
			{
				f.e("openSDK_LOG.GameAppOperation", "onCancel");
			}
		});
		return true;
	}

	/**
	 * Each failed check shows a toast (except for a null activity), logs, makes the failure report
	 * and returns, dropping the partly built URL. Checks run in order: unionid, union_name,
	 * zoneid, role_id, appid, openid, app_key. Note that this method reads unionid and zoneid
	 * while the service calls read guild_id and zone_id.
	 */
	public void gameBindGroup(final Activity activity, final Bundle params)
	{
		f.c("openSDK_LOG.GameAppOperation", "-->bindQQGroup()  -- start");
		if (activity == null)
		{
			f.e("openSDK_LOG.GameAppOperation", "-->bindQQGroup, activity is empty.");
			d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDSDK.BINDGROUP.XX", "18", "18", "1");

			return;
		}

		if (params == null)
		{
			Toast.makeText(activity, "Bundle参数为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->bindQQGroup, params is empty.");
			d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDSDK.BINDGROUP.XX", "18", "18", "1");

			return;
		}

		// The app label is appended before any field is checked; it is optional and skipped when
		// empty.
		String appname = Util.getApplicationLable(activity);
		StringBuffer url = new StringBuffer("mqqapi://gamesdk/bind_group?src_type=app&version=1");

		if (!TextUtils.isEmpty(appname))
		{
			url.append("&app_name=" + Base64.encodeToString(Util.getBytesUTF8(appname), Base64.NO_WRAP));
		}

		String unionId = params.getString("unionid");
		if (TextUtils.isEmpty(unionId))
		{
			Toast.makeText(activity, "游戏公会ID为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->bindQQGroup, game union id is empty.");
			d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDSDK.BINDGROUP.XX", "18", "18", "1");

			return;
		}

		url.append("&unionid=" + Base64.encodeToString(Util.getBytesUTF8(unionId), Base64.NO_WRAP));

		String unionName = params.getString("union_name");
		if (TextUtils.isEmpty(unionName))
		{
			Toast.makeText(activity, "游戏公会名称为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->bindQQGroup, game union name is empty.");
			d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDSDK.BINDGROUP.XX", "18", "18", "1");

			return;
		}

		url.append("&union_name=" + Base64.encodeToString(Util.getBytesUTF8(unionName), Base64.NO_WRAP));

		String zoneId = params.getString("zoneid");
		if (TextUtils.isEmpty(zoneId))
		{
			Toast.makeText(activity, "游戏区域ID为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->bindQQGroup, game zone id  is empty.");
			d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDSDK.BINDGROUP.XX", "18", "18", "1");

			return;
		}

		url.append("&zoneid=" + Base64.encodeToString(Util.getBytesUTF8(zoneId), Base64.NO_WRAP));

		String roleId = params.getString("role_id");
		if (TextUtils.isEmpty(roleId))
		{
			Toast.makeText(activity, " 角色id为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->bindQQGroup, role id  is empty.");
			d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDSDK.BINDGROUP.XX", "18", "18", "1");

			return;
		}

		url.append("&role_id=" + Base64.encodeToString(Util.getBytesUTF8(roleId), Base64.NO_WRAP));

		String appId = mToken.getAppId();
		if (TextUtils.isEmpty(appId))
		{
			Toast.makeText(activity, "appid为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->bindQQGroup, appid is empty.");
			d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDSDK.BINDGROUP.XX", "18", "18", "1");

			return;
		}

		// A signature can only be built with an openid, so the whole launch path sits inside this
		// branch; without one the else branch asks the user to log in.
		String openid = mToken.getOpenId();
		if (!TextUtils.isEmpty(openid))
		{
			url.append("&openid=" + Base64.encodeToString(Util.getBytesUTF8(openid), Base64.NO_WRAP));

			String appKey = params.getString("app_key");
			if (TextUtils.isEmpty(appKey))
			{
				Toast.makeText(activity, "appkey为空", Toast.LENGTH_SHORT).show();
				f.e("openSDK_LOG.GameAppOperation", "-->bindQQGroup, appkey is empty.");
				d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDSDK.BINDGROUP.XX", "18", "18", "1");

				return;
			}

			// Built from the raw values, not their Base64 forms; for example openid "o", appid
			// "1", app_key "k", unionid "u" and zoneid "z" give "o_1_k_u_z", which goes through
			// Util.encrypt, then UTF-8 bytes, then Base64.
			String signatureText = openid + "_" + mToken.getAppId() + "_" + appKey + "_" + unionId + "_" + zoneId;
			url.append("&signature=" + Base64.encodeToString(Util.getBytesUTF8(Util.encrypt(signatureText)), Base64.NO_WRAP));
			url.append("&is_from_game=" + Base64.encodeToString(Util.getBytesUTF8("true"), Base64.NO_WRAP));

			// Only the values of the Bundle from BaseApi.composeActivityParams are replaced, each
			// by its own Base64, before HttpUtils.encodeUrl joins them into key=value pairs behind
			// one leading &.
			Bundle exActivityParams = composeActivityParams();
			for (String key : exActivityParams.keySet())
			{
				String val = exActivityParams.getString(key);
				exActivityParams.putString(key, Base64.encodeToString(Util.getBytesUTF8(val), Base64.NO_WRAP));
			}

			url.append("&" + HttpUtils.encodeUrl(exActivityParams));

			f.a("openSDK_LOG.GameAppOperation", "-->bindQQGroup, url: " + url.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url.toString()));

			// Same fallback rule as makeFriend: no resolving activity or a version below 5.1.0
			// shows the download dialog.
			if ((!hasActivityForIntent(intent)) || (Util.isQQVersionBelow(activity, "5.1.0")))
			{
				f.d("openSDK_LOG.GameAppOperation", "-->bind group, there is no activity, show download page.");

				d.a().a(mToken.getOpenId(), mToken.getAppId(), "2", "111", "1", "1");

				showDownloadPage(activity);
			}
			else
			{
				f.c("openSDK_LOG.GameAppOperation", "-->bingQQGroup target activity found, qqver > 5.1.0");

				try
				{
					activity.startActivity(intent);
					d.a().a(mToken.getOpenId(), mToken.getAppId(), "2", "111", "1", "0");
				}
				catch (Exception e)
				{
					f.b("openSDK_LOG.GameAppOperation", "-->bind group, start activity exception.", e);
					d.a().a(mToken.getOpenId(), mToken.getAppId(), "2", "111", "1", "1");

					showDownloadPage(activity);
				}
			}
			f.c("openSDK_LOG.GameAppOperation", "-->bindQQGroup()  -- end");
		}
		else
		{
			Toast.makeText(activity, "Openid为空，需要先登录。", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->bindQQGroup, openid is empty.");
			d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDSDK.BINDGROUP.XX", "18", "18", "1");

			return;
		}
	}

	/**
	 * Bad input only shows a toast and the listener is never called. When offline, the listener
	 * (if any) gets unavailableNetworkJson() through onComplete on the caller's own thread, and
	 * nothing is sent. Otherwise the reply arrives later through UnBindGroupListener.
	 */
	public void unBindGroup(Context context, Bundle params, IUiListener listener)
	{
		if (params == null)
		{
			Toast.makeText(context, "外部传参Bundle为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->unBindGroup, params is empty.");
			return;
		}

		String guildId = params.getString("guild_id");
		if (TextUtils.isEmpty(guildId))
		{
			Toast.makeText(context, "游戏公会ID为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->unBindGroup, game union id is empty.");
			return;
		}

		String zoneId = params.getString("zone_id");
		if (TextUtils.isEmpty(zoneId))
		{
			Toast.makeText(context, "游戏区域ID为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->unBindGroup, game zone id  is empty.");
			return;
		}

		String roleId = params.getString("role_id");
		if (TextUtils.isEmpty(roleId))
		{
			Toast.makeText(context, "游戏角色ID为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->unBindGroup, role id  is empty.");
			return;
		}

		if (TextUtils.isEmpty(mToken.getOpenId()))
		{
			Toast.makeText(context, "Openid为空，需要先登录", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->unBindGroup, open id  is empty.");
			return;
		}

		if (!checkNetworkAvailable())
		{
			if (listener != null)
			{
				listener.onComplete(unavailableNetworkJson());
			}
			return;
		}

		// These puts change the caller's own Bundle, so platid and appid remain in it after the
		// call.
		params.putString("platid", "2");
		params.putString("appid", this.mToken.getAppId());

		Bundle httpBundle = new Bundle();
		httpBundle.putString("module", "gc_bind_group_svr");
		httpBundle.putString("method", "unbind_group_by_guild");

		// HttpUtils.constructParams merges the caller's params with the module and method pair
		// into one string; the signature is HttpUtils.encrypt of that string with a fixed suffix,
		// upper-cased before sending.
		String paramString = HttpUtils.constructParams(params, httpBundle);

		String signature = HttpUtils.encrypt(paramString + "SIGN_SALT_PLACEHOLDER");

		Bundle requestParams = new Bundle();
		requestParams.putString("openid", this.mToken.getOpenId());
		requestParams.putString("openkey", this.mToken.getAccessToken());
		requestParams.putString("appid", this.mToken.getAppId());
		requestParams.putString("param", paramString);
		requestParams.putString("signature", signature.toUpperCase());
		// the request bundle carries the access token, so only the plain parameters are logged
		f.a("openSDK_LOG.GameAppOperation", "unBindGroup params: " + paramString);
		// The report call runs right after the request is queued, not when the reply arrives, so
		// it records the dispatch and not the result.
		HttpUtils.requestAsync(this.mToken, Global.getContext(), bindGroupUrl, requestParams, "GET", new UnBindGroupListener(listener));
		d.a().a(this.mToken.getOpenId(), this.mToken.getAppId(), "2", "111", "4", "0");
		f.c("openSDK_LOG.GameAppOperation", "-->unBindGroup()  -- end");
	}

	/**
	 * Requires guild_id, zone_id and an openid but not role_id, and makes no report call. Offline
	 * handling and listener delivery follow unBindGroup, with CheckJoinGroupListener shaping the
	 * reply.
	 */
	public void checkJoinGroup(Context context, Bundle params, IUiListener listener)
	{
		if (params == null)
		{
			Toast.makeText(context, "外部传参Bundle为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->checkJoinGroup, params is empty.");
			return;
		}

		String guildId = params.getString("guild_id");
		if (TextUtils.isEmpty(guildId))
		{
			Toast.makeText(context, "公会id为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->checkJoinGroup,  guild id is empty.");
			return;
		}

		String zoneId = params.getString("zone_id");
		if (TextUtils.isEmpty(zoneId))
		{
			Toast.makeText(context, "公会区域id 为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->checkJoinGroup,  gruild zone id is empty.");
			return;
		}

		if (TextUtils.isEmpty(mToken.getOpenId()))
		{
			Toast.makeText(context, "Openid为空，需要先登录", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->checkBindGroup, open id  is empty.");
			return;
		}

		if (!checkNetworkAvailable())
		{
			if (listener != null)
			{
				listener.onComplete(unavailableNetworkJson());
			}
			return;
		}

		params.putString("appid", this.mToken.getAppId());

		Bundle httpBundle = new Bundle();
		httpBundle.putString("module", "gc_bind_group_svr");
		httpBundle.putString("method", "get_group_relation_by_union");

		String paramString = HttpUtils.constructParams(params, httpBundle);
		String signature = HttpUtils.encrypt(paramString + "SIGN_SALT_PLACEHOLDER");

		Bundle requestParams = new Bundle();
		requestParams.putString("openid", this.mToken.getOpenId());
		requestParams.putString("openkey", this.mToken.getAccessToken());
		requestParams.putString("appid", this.mToken.getAppId());
		requestParams.putString("param", paramString);
		requestParams.putString("signature", signature.toUpperCase());
		// the request bundle carries the access token, so only the plain parameters are logged
		f.a("openSDK_LOG.GameAppOperation", "checkJoinGroup params: " + paramString);
		HttpUtils.requestAsync(this.mToken, Global.getContext(), bindGroupUrl, requestParams, "GET", new CheckJoinGroupListener(listener));
		f.c("openSDK_LOG.GameAppOperation", "-->checkJoinGroup()  -- end");
	}

	/**
	 * Requires guild_id, zone_id, role_id and an openid; gameJoinQQGroup calls it with its own
	 * listener. The reply is shaped by CheckBindGroupListener into retCode, retMsg, gc, group_name
	 * and group_key.
	 */
	public void checkBindGroup(Context context, Bundle params, IUiListener listener)
	{
		if (params == null)
		{
			Toast.makeText(context, "外部传参Bundle为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->queryGCbyGuildID, params is empty.");
			return;
		}

		String guildId = params.getString("guild_id");
		if (TextUtils.isEmpty(guildId))
		{
			Toast.makeText(context, "游戏公会ID为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->queryGCbyGuildID, game union id is empty.");
			return;
		}

		String zoneId = params.getString("zone_id");
		if (TextUtils.isEmpty(zoneId))
		{
			Toast.makeText(context, "游戏区域ID为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->unBindGroup, game zone id  is empty.");
			return;
		}

		String roleId = params.getString("role_id");
		if (TextUtils.isEmpty(roleId))
		{
			Toast.makeText(context, "游戏角色ID为空", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->queryGCbyGuildID, role id  is empty.");
			return;
		}

		if (TextUtils.isEmpty(mToken.getOpenId()))
		{
			Toast.makeText(context, "Openid为空，需要先登录", Toast.LENGTH_SHORT).show();
			f.e("openSDK_LOG.GameAppOperation", "-->checkBindGroup, open id  is empty.");
			return;
		}

		if (!checkNetworkAvailable())
		{
			if (listener != null)
			{
				listener.onComplete(unavailableNetworkJson());
			}
			return;
		}

		params.putString("appid", this.mToken.getAppId());

		Bundle httpBundle = new Bundle();
		httpBundle.putString("module", "gc_bind_group_svr");
		httpBundle.putString("method", "query_bind_info");

		String paramString = HttpUtils.constructParams(params, httpBundle);
		String signature = HttpUtils.encrypt(paramString + "SIGN_SALT_PLACEHOLDER");

		Bundle requestParams = new Bundle();
		requestParams.putString("openid", this.mToken.getOpenId());
		requestParams.putString("openkey", this.mToken.getAccessToken());
		requestParams.putString("appid", this.mToken.getAppId());
		requestParams.putString("param", paramString);
		requestParams.putString("signature", signature.toUpperCase());
		// the request bundle carries the access token, so only the plain parameters are logged
		f.a("openSDK_LOG.GameAppOperation", "queryGCbyGuildID params: " + paramString);
		HttpUtils.requestAsync(this.mToken, Global.getContext(), bindGroupUrl, requestParams, "GET", new CheckBindGroupListener(listener));
		d.a().a(this.mToken.getOpenId(), this.mToken.getAppId(), "2", "111", "2", "0");
		f.c("openSDK_LOG.GameAppOperation", "-->queryGCbyGuildID()  -- end");
	}

	/**
	 * Receives the raw service reply on the request callback thread, pulls nested fields from
	 * data.key and data.key.retBody.data, and posts a flat JSONObject to the caller through a
	 * main-looper Handler. Only message code 0 is used.
	 */
	private class CheckBindGroupListener extends BaseApi.BaseRequestListener
	{
		private IUiListener listener;
		private final Handler handler;

		public CheckBindGroupListener(IUiListener listener)
		{
			this.listener = listener;
			// Bound to the main looper of Global.getContext(); the listener is checked for null
			// when the message is handled, so a null caller listener simply drops the result.
			this.handler = new Handler(Global.getContext().getMainLooper())
			{
				public void handleMessage(Message msg)
				{
					if (msg.what == 0 && MGameAppOperation.CheckBindGroupListener.this.listener != null)
					{
						MGameAppOperation.CheckBindGroupListener.this.listener.onComplete(msg.obj);
					}
				}
			};
		}

		public void onComplete(JSONObject jsonObj)
		{
			int ecode = -1;
			int loginCost = -1;
			int timeCost = -1;
			int retCode = -1;
			JSONObject jsonData = null;
			JSONObject key = null;
			String moduleName = null;
			String methodName = null;
			String retMsg = null;
			JSONObject retBody = null;

			String groupCode = null;
			String groupName = null;
			String groupKey = null;
			// All reads share one try, so the first missing key stops parsing and leaves the later
			// values at -1 or null. For example, a reply with retCode 0 but no retBody still
			// reports retCode 0, while gc, group_name and group_key stay null.
			try
			{
				ecode = jsonObj.getInt("ecode");
				loginCost = jsonObj.getInt("login_cost");
				timeCost = jsonObj.getInt("time_cost");
				jsonData = jsonObj.getJSONObject("data");
				key = (JSONObject)jsonData.get("key");
				moduleName = key.getString("module");
				methodName = key.getString("method");
				retMsg = key.getString("retMsg");

				retCode = key.getInt("retCode");

				retBody = key.getJSONObject("retBody");
				groupCode = (String)retBody.getJSONObject("data").get("gc");
				groupName = (String)retBody.getJSONObject("data").get("group_name");
				groupKey = (String)retBody.getJSONObject("data").get("group_key");
			}
			catch (JSONException e)
			{
				f.b("openSDK_LOG.GameAppOperation", "CheckBindGroupRequestListener  decode exception = + " + e.toString());
			}

			f.b("openSDK_LOG.GameAppOperation", "CheckBindGroupRequestListener onComplete eCode = " + ecode + " login cost = " + loginCost + " time Cost= " + timeCost + " jsonData = " + (jsonData != null ? jsonData.toString() : "null") + " module name = " + moduleName + " method name = " + methodName + " ret msg = " + retMsg + " retCode = " + retCode + " retBody = " + (retBody != null ? retBody.toString() : "null") + " group code = " + groupCode + " group name = " + groupName + " group key = " + groupKey);

			// org.json drops a key whose put value is null, so fields that were not parsed are
			// absent from the result rather than JSON null; that is why a reader of this object
			// must expect missing keys.
			JSONObject retJsonObj = new JSONObject();
			try
			{
				retJsonObj.put("retCode", retCode);
				retJsonObj.put("retMsg", retMsg);
				retJsonObj.put("gc", groupCode);
				retJsonObj.put("group_name", groupName);
				retJsonObj.put("group_key", groupKey);
			}
			catch (Exception ex)
			{
				f.b("openSDK_LOG.GameAppOperation", "CheckBindGroupRequestListener encode exception = + " + ex.toString());
			}

			Message msg = this.handler.obtainMessage();
			msg.obj = retJsonObj;
			msg.what = 0;

			this.handler.sendMessage(msg);
		}

		/**
		 * Calls onError directly instead of posting through the handler, so it runs on whatever
		 * thread invoked handleException; the error code is always 100.
		 */
		protected void handleException(Exception e)
		{
			if (this.listener != null)
				this.listener.onError(new UiError(100, e.getMessage(), null));
		}
	}

	/**
	 * Same flow as CheckBindGroupListener, but it forwards only retCode, retMsg and the integer
	 * relation from retBody.data.
	 */
	private class CheckJoinGroupListener extends BaseApi.BaseRequestListener
	{
		private IUiListener listener;
		private final Handler handler;

		public CheckJoinGroupListener(IUiListener listener)
		{
			this.listener = listener;
			this.handler = new Handler(Global.getContext().getMainLooper())
			{
				public void handleMessage(Message msg)
				{
					if (msg.what == 0 && MGameAppOperation.CheckJoinGroupListener.this.listener != null)
					{
						MGameAppOperation.CheckJoinGroupListener.this.listener.onComplete(msg.obj);
					}
				}
			};
		}

		public void onComplete(JSONObject jsonObj)
		{
			int ecode = -1;
			int loginCost = -1;
			int timeCost = -1;
			JSONObject jsonData = null;
			JSONObject key = null;
			JSONObject netRetBody = null;

			String moduleName = null;
			String methodName = null;
			String retMsg = null;
			int retCode = -1;

			// relation starts at 0 and stays 0 when any earlier read fails, so a failed parse and
			// a real relation of 0 look the same to the caller.
			int relationship = 0;
			try
			{
				ecode = jsonObj.getInt("ecode");
				loginCost = jsonObj.getInt("login_cost");
				timeCost = jsonObj.getInt("time_cost");
				jsonData = jsonObj.getJSONObject("data");
				key = (JSONObject)jsonData.get("key");
				moduleName = key.getString("module");
				methodName = key.getString("method");
				retMsg = key.getString("retMsg");
				retCode = key.getInt("retCode");

				netRetBody = key.getJSONObject("retBody");
				JSONObject busiData = (JSONObject)netRetBody.get("data");
				relationship = busiData.getInt("relation");
			}
			catch (JSONException e)
			{
				f.b("openSDK_LOG.GameAppOperation", "CheckBindGroupRequestListener  decode exception = + " + e.toString());
			}

			f.b("openSDK_LOG.GameAppOperation", "CheckBindGroupRequestListener onComplete eCode = " + ecode + " login cost = " + loginCost + " time Cost= " + timeCost + " jsonData = " + (jsonData != null ? jsonData.toString() : "null") + " module name = " + moduleName + " method name = " + methodName + " ret msg = " + retMsg + " retCode = " + retCode + " retBody = " + (netRetBody != null ? netRetBody.toString() : "null") + " relation = " + relationship);

			JSONObject retObj = new JSONObject();
			try
			{
				retObj.put("retCode", retCode);
				retObj.put("retMsg", retMsg);

				retObj.put("relation", relationship);
			}
			catch (Exception ex)
			{
				f.b("openSDK_LOG.GameAppOperation", "CheckBindGroupRequestListener encode exception = + " + ex.toString());
			}

			Message msg = this.handler.obtainMessage();
			msg.obj = retObj;
			msg.what = 0;

			this.handler.sendMessage(msg);
		}

		protected void handleException(Exception e)
		{
			if (this.listener != null)
				this.listener.onError(new UiError(100, e.getMessage(), null));
		}
	}

	/**
	 * Same flow as the other listeners; retBody is parsed only for logging, and only retCode and
	 * retMsg reach the caller.
	 */
	private class UnBindGroupListener extends BaseApi.BaseRequestListener
	{
		private IUiListener listener;
		private final Handler handler;

		public UnBindGroupListener(IUiListener listener)
		{
			this.listener = listener;
			this.handler = new Handler(Global.getContext().getMainLooper())
			{
				public void handleMessage(Message msg)
				{
					if (msg.what == 0 && MGameAppOperation.UnBindGroupListener.this.listener != null)
					{
						MGameAppOperation.UnBindGroupListener.this.listener.onComplete(msg.obj);
					}
				}
			};
		}

		public void onComplete(JSONObject jsonObj)
		{
			int ecode = -1;
			int loginCost = -1;
			int timeCost = -1;
			int retCode = -1;
			JSONObject jsonData = null;
			JSONObject key = null;
			String moduleName = null;
			String methodName = null;
			String retMsg = null;
			JSONObject netRetBody = null;
			try
			{
				ecode = jsonObj.getInt("ecode");
				loginCost = jsonObj.getInt("login_cost");
				timeCost = jsonObj.getInt("time_cost");
				jsonData = jsonObj.getJSONObject("data");
				key = (JSONObject)jsonData.get("key");
				moduleName = key.getString("module");
				methodName = key.getString("method");
				retMsg = key.getString("retMsg");
				retCode = key.getInt("retCode");

				netRetBody = key.getJSONObject("retBody");
			}
			catch (JSONException e)
			{
				f.b("openSDK_LOG.GameAppOperation", "CheckBindGroupRequestListener  decode exception = + " + e.toString());
			}

			f.b("openSDK_LOG.GameAppOperation", "CheckBindGroupRequestListener onComplete eCode = " + ecode + " login cost = " + loginCost + " time Cost= " + timeCost + " jsonData = " + (jsonData != null ? jsonData.toString() : "null") + " module name = " + moduleName + " method name = " + methodName + " ret msg = " + retMsg + " retCode = " + retCode + " retBody = " + (netRetBody != null ? netRetBody.toString() : "null"));

			JSONObject retObj = new JSONObject();
			try
			{
				retObj.put("retCode", retCode);
				retObj.put("retMsg", retMsg);
			}
			catch (Exception ex)
			{
				f.b("openSDK_LOG.GameAppOperation", "CheckBindGroupRequestListener encode exception = + " + ex.toString());
			}

			Message msg = this.handler.obtainMessage();
			msg.obj = retObj;
			msg.what = 0;

			this.handler.sendMessage(msg);
		}

		/**
		 * As in the other listeners, the error goes straight to the caller with code 100 and the
		 * exception message, bypassing the main-thread handler.
		 */
		protected void handleException(Exception e)
		{
			if (this.listener != null)
				this.listener.onError(new UiError(100, e.getMessage(), null));
		}
	}
}
