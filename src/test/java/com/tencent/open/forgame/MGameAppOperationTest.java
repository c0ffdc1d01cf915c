/*
 * Robolectric tests for MGameAppOperation. Link jobs are checked through the URI of the started
 * intent, and server jobs through what the listener receives from GuildGroupServer. Every test
 * starts with the same state: the context is in Global, the network is up, chat app 8.9.0 is
 * installed and a fresh server is running, which tearDown stops. The assertions imply the fixture:
 * guild g1 in zone z1 for appid 1001 is bound to group 123456, "Night Watch", key k1, with openidA
 * a member and openidC not; g2 has no binding.
 */
package com.tencent.open.forgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tencent.connect.auth.QQToken;
import com.tencent.open.utils.Global;
import com.tencent.open.utils.Util;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.ChatApp;
import standin.GuildGroupServer;

@RunWith(RobolectricTestRunner.class)
public class MGameAppOperationTest
{
	private Application app;
	private Activity activity;
	private GuildGroupServer server;
	private MGameAppOperation operation;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// "Knights" is the label that makeFriend's app_name carries, Base64-encoded.
		app.getApplicationInfo().nonLocalizedLabel = "Knights";
		Global.setContext(app);
		setNetwork(true);
		ChatApp.install(app, "8.9.0");
		// The server keeps its bindings in memory, so a new one per test keeps the unbinding of g1
		// from reaching other tests.
		server = new GuildGroupServer("src/test/resources/bindings.json");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		operation = new MGameAppOperation(new QQToken("1001", "openidA", "token"));
	}

	@After
	public void tearDown() throws Exception
	{
		// stop() clears the JVM-wide proxy properties and restores the SSL factory, and @After
		// runs even when a test fails.
		server.stop();
	}

	private void setNetwork(boolean connected)
	{
		ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes checkNetworkAvailable false.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private static String b64(String text)
	{
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Takes key and value pairs in turn; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Bundle bundle(String... pairs)
	{
		Bundle b = new Bundle();
		for (int i = 0; i < pairs.length; i += 2)
			b.putString(pairs[i], pairs[i + 1]);
		return b;
	}

	private static Bundle guild(String guildId)
	{
		return bundle("guild_id", guildId, "zone_id", "z1", "role_id", "r1");
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 1000 times with 10 ms sleeps, about 10 s, and returns quietly on timeout, so
		// the caller's assertions are what fail. Idling the main looper runs any callbacks posted
		// there.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Calls a job with a listener and waits for what the listener gets: a JSONObject, or the UiError. */
	private static Object answer(Consumer<IUiListener> job) throws InterruptedException
	{
		// A one-slot array lets the anonymous listener store the answer. onCancel leaves it null,
		// so answer would then return null after the timeout.
		Object[] got = new Object[1];
		job.accept(new IUiListener()
		{
			public void onComplete(Object response)
			{
				got[0] = response;
			}

			public void onError(UiError e)
			{
				got[0] = e;
			}

			public void onCancel()
			{
			}
		});
		waitFor(() -> got[0] != null);
		return got[0];
	}

	private Uri startedLink()
	{
		// Consumes the intent, so a second call in the same test sees only a later start.
		Intent started = shadowOf(activity).getNextStartedActivity();
		return started == null ? null : started.getData();
	}

	@Test
	public void makeFriendStartsTheAddFriendLink()
	{
		operation.makeFriend(activity, bundle("fopen_id", "openidB", "friend_label", "Mage", "add_msg", "hi", "is_from_game", "true"));

		Uri link = startedLink();
		// Compares scheme, host and path only; the query params are checked one by one below.
		assertEquals("mqqapi://gamesdk/add_friend", link.getScheme() + "://" + link.getHost() + link.getPath());
		// String values travel Base64-encoded. app_id is the exception and is sent plain.
		assertEquals(b64("openidB"), link.getQueryParameter("fopen_id"));
		assertEquals(b64("openidA"), link.getQueryParameter("open_id"));
		assertEquals("1001", link.getQueryParameter("app_id"));
		assertEquals(b64("Mage"), link.getQueryParameter("friend_label"));
		assertEquals(b64("hi"), link.getQueryParameter("add_msg"));
		assertEquals(b64("Knights"), link.getQueryParameter("app_name"));
	}

	@Test
	public void makeFriendWithAnOldChatAppShowsTheDownloadPage() throws Exception
	{
		// Installing again replaces the version the library reads, and 5.0.0 is too old for the
		// add-friend link.
		ChatApp.install(app, "5.0.0");

		operation.makeFriend(activity, bundle("fopen_id", "openidB"));

		assertNull(startedLink());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView page = (WebView)((ViewGroup)dialog.findViewById(android.R.id.content)).getChildAt(0);
		// The page is the bare download URL.
		assertEquals("https://im.qq.com/download/", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void makeFriendWithoutAFriendStartsNothing()
	{
		// An empty fopen_id produces neither a link nor a dialog.
		operation.makeFriend(activity, bundle("fopen_id", ""));

		assertNull(startedLink());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void gameBindGroupStartsTheSignedBindLink()
	{
		operation.gameBindGroup(activity, bundle("unionid", "u1", "union_name", "Knights", "zoneid", "z1", "role_id", "r1", "app_key", "secret"));

		Uri link = startedLink();
		assertEquals("mqqapi://gamesdk/bind_group", link.getScheme() + "://" + link.getHost() + link.getPath());
		// The signature is the Base64 of the MD5 of openid_appid_appkey_unionid_zoneid, here
		// "openidA_1001_secret_u1_z1".
		assertEquals(b64(Util.encrypt("openidA_1001_secret_u1_z1")), link.getQueryParameter("signature"));
		assertEquals(b64("Knights"), link.getQueryParameter("union_name"));
		// Unlike add_friend's app_id, the common params from composeActivityParams (appid, model,
		// os_version) are all Base64-encoded here.
		assertEquals(b64("1001"), link.getQueryParameter("appid"));
		assertEquals(b64(Build.MODEL), link.getQueryParameter("model"));
		assertEquals(b64(Build.VERSION.RELEASE), link.getQueryParameter("os_version"));
	}

	@Test
	public void gameBindGroupWithoutAUnionNameToastsAndStartsNothing()
	{
		operation.gameBindGroup(activity, bundle("unionid", "u1", "union_name", "", "zoneid", "z1", "role_id", "r1", "app_key", "secret"));

		// An empty union_name gives this toast and starts no link.
		assertEquals("游戏公会名称为空", ShadowToast.getTextOfLatestToast());
		assertNull(startedLink());
	}

	@Test
	public void checkBindGroupAnswersTheBoundGroup() throws Exception
	{
		// The server nests retCode under data.key and the group fields under retBody.data, but the
		// listener receives them all at the top level of one object.
		JSONObject bound = (JSONObject)answer(l -> operation.checkBindGroup(activity, guild("g1"), l));

		assertEquals(0, bound.getInt("retCode"));
		assertEquals("123456", bound.getString("gc"));
		assertEquals("Night Watch", bound.getString("group_name"));
		assertEquals("k1", bound.getString("group_key"));
	}

	@Test
	public void checkJoinGroupAnswersWhetherThePlayerIsAMember() throws Exception
	{
		JSONObject member = (JSONObject)answer(l -> operation.checkJoinGroup(activity, guild("g1"), l));
		MGameAppOperation stranger = new MGameAppOperation(new QQToken("1001", "openidC", "token"));
		// Same guild, but openidC is not among the members, so relation is 0.
		JSONObject other = (JSONObject)answer(l -> stranger.checkJoinGroup(activity, guild("g1"), l));

		assertEquals(1, member.getInt("relation"));
		assertEquals(0, other.getInt("relation"));
	}

	@Test
	public void unBindGroupDropsTheBinding() throws Exception
	{
		JSONObject unbound = (JSONObject)answer(l -> operation.unBindGroup(activity, guild("g1"), l));
		JSONObject after = (JSONObject)answer(l -> operation.checkBindGroup(activity, guild("g1"), l));

		assertEquals(0, unbound.getInt("retCode"));
		// After g1 is unbound, the check answers the server's retCode 2 and carries no gc.
		assertTrue(after.getInt("retCode") != 0);
		assertFalse(after.has("gc"));
	}

	@Test
	public void serverJobsWithoutAListenerStillRunAndDoNotCrash() throws Exception
	{
		// A null listener must not stop the request from being sent, as the later check proves by
		// finding the binding gone.
		operation.checkBindGroup(activity, guild("g1"), null);
		operation.checkJoinGroup(activity, guild("g1"), null);
		operation.unBindGroup(activity, guild("g1"), null);
		// The three request threads finish in any order. Waiting until no thread has the HttpUtils
		// thread's name means all of them are done before the check below.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("openSDK_LOG.HttpUtils")));
		shadowOf(Looper.getMainLooper()).idle();

		JSONObject after = (JSONObject)answer(l -> operation.checkBindGroup(activity, guild("g1"), l));
		assertFalse(after.has("gc"));
	}

	@Test
	public void gameJoinQQGroupStartsTheJoinLinkOfTheBoundGroup() throws Exception
	{
		// Returns true at once, because the group lookup it depends on runs asynchronously.
		assertTrue(operation.gameJoinQQGroup(activity, guild("g1")));
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Uri link = startedLink();
		assertEquals("mqqopensdkapi://bizAgent/qm/qr", link.getScheme() + "://" + link.getHost() + link.getPath());
		// The url param ends with the bound group's group_key.
		assertTrue(link.getQueryParameter("url").endsWith("&k=k1"));
		assertEquals("123456", link.getQueryParameter("gc"));
		assertEquals("g1", link.getQueryParameter("guild_id"));
		assertEquals("z1", link.getQueryParameter("zone_id"));
		assertEquals("r1", link.getQueryParameter("role_id"));
	}

	@Test
	public void gameJoinQQGroupWithoutABoundGroupToasts() throws Exception
	{
		assertTrue(operation.gameJoinQQGroup(activity, guild("g2")));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		// The toast carries the server's retCode 2 and its retMsg.
		assertEquals(" 公会id查询群号出错！ retCode = 2 retMsg = no group is bound to this guild", ShadowToast.getTextOfLatestToast());
		assertNull(startedLink());
	}

	@Test
	public void checkBindGroupWithTheNetworkDownSendsNoRequest() throws Exception
	{
		setNetwork(false);

		JSONObject down = (JSONObject)answer(l -> operation.checkBindGroup(activity, guild("g1"), l));

		assertEquals("当前网络不可用，请检查网络设置。", down.getString("retMsg"));
		// When the network is down, the listener still receives an answer object, and the server
		// counts no requests.
		assertEquals(0, server.requests());
	}
}
