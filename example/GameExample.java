/*
 * Runs each MGameAppOperation job once under Robolectric and prints the link it starts or the
 * answer its listener gets. Setup comes first and in order: the context goes into Global, the chat
 * app package is installed, the network is marked connected and the guild-group server is started,
 * all before any job runs. Link jobs are read back from the activity's started intents. Server
 * jobs are awaited through the answers counter. The run ends by removing the chat app, so
 * makeFriend falls back to a dialog.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tencent.connect.auth.QQToken;
import com.tencent.open.forgame.MGameAppOperation;
import com.tencent.open.utils.Global;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.ChatApp;
import standin.GuildGroupServer;

/** The game's part, under Robolectric: calls each job of the library once and prints what it starts or answers. */
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
	/**
	 * Counts the callbacks (complete or error) across every job; it is never reset, so
	 * awaitAnswers is given running totals 1, 2, 3 rather than 1 each time.
	 */
	private int answers;

	@Test
	public void run() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		app.getApplicationInfo().nonLocalizedLabel = "Dragon Riders Online";
		// Must run before any library call, since BaseApi and Util read the context through
		// Global.getContext().
		Global.setContext(app);
		// The tests show 8.9.0 is accepted for the add-friend link, while 5.0.0 gets the download
		// page instead.
		ChatApp.install(app, "8.9.0");
		ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// checkNetworkAvailable needs a connected active network; without it the server jobs
		// answer the network-down JSON and send nothing.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Must exist before the server jobs run; stop() at the end clears the JVM-wide proxy
		// settings it made.
		GuildGroupServer server = new GuildGroupServer("example/bindings.json");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MGameAppOperation operation = new MGameAppOperation(new QQToken("222222", "player-openid-1", "access-token-1"));

		Bundle friend = new Bundle();
		friend.putString("fopen_id", "player-openid-2");
		friend.putString("friend_label", "Archer");
		friend.putString("add_msg", "Join my raid?");
		operation.makeFriend(activity, friend);
		System.out.println("add a friend: " + started(activity));

		Bundle bind = guild();
		bind.putString("unionid", "dragons");
		bind.putString("union_name", "Dragon Riders");
		bind.putString("zoneid", "east");
		bind.putString("app_key", "app-key-1");
		operation.gameBindGroup(activity, bind);
		System.out.println("bind the guild's group: " + started(activity));

		// This job starts its link only after a server query answers, on another thread, so the
		// loop idles until an intent appears; it has no limit and ends only once something is
		// started.
		operation.gameJoinQQGroup(activity, guild());
		while (shadowOf(activity).peekNextStartedActivity() == null)
			idle();
		System.out.println("join the guild's group: " + started(activity));

		operation.checkBindGroup(activity, guild(), printer("check the bound group"));
		// Waits for the first callback; the later waits ask for 2 and 3 because the counter keeps
		// adding up.
		awaitAnswers(1);
		operation.checkJoinGroup(activity, guild(), printer("check the player's relation"));
		awaitAnswers(2);
		operation.unBindGroup(activity, guild(), printer("unbind the guild's group"));
		awaitAnswers(3);
		server.stop();

		// With the package and its activity gone, makeFriend shows a TDialog whose WebView is the
		// only child of the content view.
		ChatApp.remove(app);
		operation.makeFriend(activity, friend);
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView page = (WebView)((ViewGroup)dialog.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("without the chat app, the dialog shows: " + shadowOf(page).getLastLoadedUrl());
	}

	/**
	 * Each call builds a new Bundle, so the keys that gameBindGroup adds to one never reach the
	 * later jobs.
	 */
	private static Bundle guild()
	{
		Bundle guild = new Bundle();
		guild.putString("guild_id", "dragons");
		guild.putString("zone_id", "east");
		guild.putString("role_id", "knight-42");
		return guild;
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call reports only the latest
	 * start not yet printed.
	 */
	private static String started(Activity activity)
	{
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? "nothing started" : intent.getDataString();
	}

	/**
	 * The sleep gives the request thread time to run; idle then runs whatever was posted to the
	 * main looper.
	 */
	private static void idle() throws InterruptedException
	{
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void awaitAnswers(int count) throws InterruptedException
	{
		while (answers < count)
			idle();
	}

	/**
	 * onCancel does not count, so a cancelled job would leave awaitAnswers waiting forever.
	 */
	private IUiListener printer(final String job)
	{
		return new IUiListener()
		{
			public void onComplete(Object response)
			{
				System.out.println(job + ": " + response);
				answers++;
			}

			public void onError(UiError e)
			{
				System.out.println(job + " failed: " + e.errorMessage);
				answers++;
			}

			public void onCancel()
			{
			}
		};
	}
}
