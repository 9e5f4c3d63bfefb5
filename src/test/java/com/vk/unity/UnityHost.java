package com.vk.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.vk.api.VKServer;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays the Unity game and Android around the plug-in under Robolectric, for the example and the
 * tests: the game's launcher activity, the VK app that signs the player in, the activity stack,
 * and the main looper where the SDK posts its callbacks. The SDK's API calls reach the VKServer
 * stand-in.
 */
public class UnityHost {

	/** The game's launcher activity. */
	public static class Game extends Activity {
	}

	private static final String VK_AUTH = "com.vkontakte.android.action.SDK_AUTH";

	public final VKServer server = new VKServer();
	/** Unity messages and the plug-in's log lines, in the order they came. */
	public final List<String> messages = new ArrayList<>();
	/** The VK user who signs in when the plug-in asks; null cancels sign-in. */
	public Integer signer;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Starts at the current count, so log lines from before this host are never reported.
	 */
	private int logsRead = ShadowLog.getLogs().size();

	public UnityHost(Integer signer) throws Exception {
		this.signer = signer;
		// URL.setURLStreamHandlerFactory may be set only once per JVM; a second call throws an
		// Error. Later hosts only repoint vk.api, which the handler reads on every connection.
		if (System.getProperty("vk.api") == null)
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					// Only api.vk.com is redirected. Any other https host fails here, so no call
					// leaves the machine.
					if (!url.getHost().equals("api.vk.com"))
						throw new IOException("No network here for " + url);
					return new URL(System.getProperty("vk.api") + url.getFile()).openConnection();
				}
			});
		System.setProperty("vk.api", server.address);

		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		register(packages, new ComponentName(app, Game.class), Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
		// Without this filter, an intent with the VK_AUTH action resolves to no activity. step
		// answers it in place of the VK app.
		register(packages, new ComponentName("com.vkontakte.android", "com.vkontakte.android.AuthActivity"), VK_AUTH, Intent.CATEGORY_DEFAULT);
		launch(new Intent(app, Game.class));
		// Set before any call, so the plug-in's calls find the game as Unity's current activity.
		UnityPlayer.currentActivity = stack.get(0).get();
	}

	private static void register(ShadowPackageManager packages, ComponentName activity, String action, String category) {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(category);
		packages.addActivityIfNotPresent(activity);
		packages.addIntentFilterForActivity(activity, filter);
	}

	/** Calls the plug-in from a thread of its own, as Unity does, and waits for what follows. */
	public <T> T call(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Thread unity = new Thread(task, "Unity");
		unity.start();
		// The plug-in's thread must end before settle runs the main looper on this thread.
		// task.get comes last, so messages from a failing call are still collected before its
		// exception is rethrown.
		unity.join();
		settle();
		return task.get();
	}

	public void call(Runnable call) throws Exception {
		call(Executors.callable(call));
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** The text of the last Unity message to the given method, or null. */
	public String last(String method) {
		String prefix = "Unity: " + VK.UNITY_CLASS + "." + method + ": ";
		for (int i = messages.size() - 1; i >= 0; i--)
			if (messages.get(i).startsWith(prefix))
				return messages.get(i).substring(prefix.length());
		return null;
	}

	/** Closes the activities as the app does when it ends, and stops the VK stand-in. */
	public void close() throws Exception {
		while (!stack.isEmpty())
			pop();
		settle();
		server.stop();
	}

	/** Runs the main looper and the activity stack until nothing has happened for half a second. */
	private void settle() throws Exception {
		// The call is settled after 500 ms with nothing new. The 10 s limit stops a call that
		// keeps producing events from hanging the test.
		long quiet = System.currentTimeMillis(), end = quiet + 10_000;
		while (System.currentTimeMillis() - quiet < 500 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// The non-short-circuit | makes readLog run even when step handled an activity.
			if (step() | readLog())
				quiet = System.currentTimeMillis();
			else
				Thread.sleep(10);
		}
	}

	private boolean readLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		int before = messages.size();
		for (; logsRead < logs.size(); logsRead++)
			if (logs.get(logsRead).tag.matches("Unity|VKSDK|VK SDK"))
				messages.add(logs.get(logsRead).tag + ": " + logs.get(logsRead).msg);
		return messages.size() > before;
	}

	/** Handles one activity that was started or has finished, as Android does; false if none. */
	private boolean step() throws Exception {
		if (stack.isEmpty())
			return false;
		ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
		// Each started intent is taken off the queue here, so one step handles at most one intent.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent != null && VK_AUTH.equals(intent.getAction())) {
			// The VK app: the player signs in as signer, or cancels.
			Intent answer = new Intent();
			if (signer != null)
				answer.putExtra("access_token", server.issueToken(signer)).putExtra("user_id", signer).putExtra("expires_in", 0);
			// Android delivers onActivityResult while the caller is paused, then resumes it.
			top.pause();
			shadowOf(top.get()).receiveResult(intent, signer != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
			top.resume();
		} else if (intent != null && intent.getComponent().getClassName().equals(Game.class.getName())) {
			// Back to the game, which is already running: the activities above it close.
			if (stack.size() > 1) {
				while (stack.size() > 1)
					pop();
				stack.get(0).resume();
			}
		} else if (intent != null) {
			top.pause();
			launch(intent);
		} else if (top.get().isFinishing()) {
			pop();
			ActivityController<? extends Activity> caller = stack.get(stack.size() - 1);
			// receiveResult finds the request code by the intent that was started, so the
			// finishing activity's own intent is passed back.
			shadowOf(caller.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
			caller.resume();
		} else
			return false;
		return true;
	}

	/** Closes the top activity. */
	private void pop() {
		// Android's order for closing an activity.
		stack.remove(stack.size() - 1).pause().stop().destroy();
	}

	private void launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the new activity through create, start and resume, as a launch does.
		stack.add(Robolectric.buildActivity(type, intent).setup());
	}
}
