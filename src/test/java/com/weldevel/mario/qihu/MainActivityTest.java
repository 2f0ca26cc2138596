/*
 * Drives MainActivity through the game-center calls it makes and checks what reaches the game.
 * Each test launches the activity from the manifest's launcher intent, calls one of its entry
 * points, and drains the main looper. It then reads the intent that Matrix recorded in lastIntent
 * and answers it through Matrix.lastCallback with the SDK's JSON. Messages sent to the game are
 * read back from the "Unity" log. Tests whose path ends in System.exit run inside exitStatusOf,
 * and the schedule file that push writes is deleted after each test.
 */
package com.weldevel.mario.qihu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	
	/**
	 * Kept so tests can destroy the activity and run its teardown, as start and the quit-screen
	 * test do.
	 */
	private ActivityController<? extends MainActivity> controller;
	private MainActivity activity;
	
	private static final String ORDER = "{\"platformUID\":\"uid-1\",\"playerID\":\"player-7\",\"playerName\":\"Mario\","
			+ "\"playerLevel\":\"3\",\"order\":\"order-42\",\"productID\":\"gem-6\",\"productName\":\"Gems\","
			+ "\"productPrice\":\"6.5\",\"notifyUrl\":\"http://localhost/notify\",\"accessToken\":\"at-1\"}";
	
	/** Launches the activity that the manifest's launcher intent names, as Android does. */
	@Before
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws if the manifest's launcher names a class that does not extend
		// MainActivity, so a wrong manifest fails every test here.
		Class<? extends MainActivity> launched = Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class);
		// setup() runs the activity's lifecycle through resume, so init calls such as Matrix.init
		// have happened before any test body.
		controller = Robolectric.buildActivity(launched, launcher).setup();
		activity = controller.get();
	}
	
	@After
	public void removeSchedule() {
		// push writes this file, so deleting it keeps one test's schedule from being read by the
		// next.
		PushServiceTest.NOTIFY_FILE.delete();
	}
	
	@Test
	public void start() {
		assertSame(activity, UnityPlayer.currentActivity);
		// MainActivity registers itself with Matrix on create, and destroy clears the registration
		// again.
		assertSame(activity, Matrix.initContext);
		controller.destroy();
		assertNull(Matrix.initContext);
	}
	
	@Test
	public void loginSendsTheTokenAndRunsTheFollowUp() {
		activity.login();
		// Drains the main looper so any work that login posted there has run before lastIntent is
		// read.
		idle();
		assertEquals(257, Matrix.lastIntent.getIntExtra("function_code", 0));
		assertEquals("code", Matrix.lastIntent.getStringExtra("response_type"));
		
		// Answering the recorded callback plays the login screen; the access_token becomes the
		// token field sent to the game, and a second request follows.
		Matrix.lastCallback.onFinished("{\"errno\":0,\"data\":{\"access_token\":\"tok-1\"}}");
		assertEquals(Arrays.asList("UI Root.loginSuccess({\"uid\":\"\",\"token\":\"tok-1\"})"), unity());
		assertEquals(2053, Matrix.lastIntent.getIntExtra("function_code", 0));
	}
	
	@Test
	public void loginFailsOnAnErrnoOrBadJsonAndIgnoresAnEmptyAnswer() {
		activity.login();
		idle();
		// An empty answer is ignored, while a nonzero errno and text that does not parse each send
		// exactly one loginFailed.
		Matrix.lastCallback.onFinished("");
		assertEquals(0, unity().size());
		Matrix.lastCallback.onFinished("{\"errno\":4010201}");
		Matrix.lastCallback.onFinished("not json");
		assertEquals(Arrays.asList("UI Root.loginFailed()", "UI Root.loginFailed()"), unity());
	}
	
	@Test
	public void generateOrderOpensThePayScreenAndReportsTheOrder() {
		activity.generateOrder(ORDER);
		idle();
		Bundle pay = Matrix.lastIntent.getExtras();
		assertEquals(1025, pay.getInt("function_code"));
		// The price 6.5 is expected to arrive as "650" in the amount extra.
		assertEquals("650", pay.getString("amount"));
		assertEquals("10", pay.getString("rate"));
		assertEquals("Gems", pay.getString("product_name"));
		assertEquals("gem-6", pay.getString("product_id"));
		assertEquals("http://localhost/notify", pay.getString("notify_uri"));
		assertEquals("Mario", pay.getString("app_user_name"));
		assertEquals("player-7", pay.getString("app_user_id"));
		assertEquals("order-42", pay.getString("app_order_id"));
		assertEquals("uid-1", pay.getString("qihoo_user_id"));
		assertEquals("at-1", pay.getString("access_token"));
		// The billing stand-in answers unpaid by itself.
		assertEquals(Arrays.asList("UI Root.orderFailed(order-42)"), unity());
		
		// error_code 0 is the paid answer; it appends orderSuccess after the automatic orderFailed
		// instead of replacing it.
		Matrix.lastCallback.onFinished("{\"error_code\":0}");
		assertEquals(Arrays.asList("UI Root.orderFailed(order-42)", "UI Root.orderSuccess(order-42)"), unity());
	}
	
	@Test
	public void anOrderThatFailsToParseOrMissesAKeyOpensNoPayScreen() {
		activity.generateOrder("not json");
		idle();
		// A valid order right after a failed parse must still open the pay screen, so a bad order
		// leaves nothing behind that blocks later ones.
		activity.generateOrder(ORDER);
		idle();
		// Cleared so the asserts below detect whether a new screen was opened at all.
		Matrix.lastIntent = null;
		activity.generateOrder("not json");
		idle();
		assertNull(Matrix.lastIntent);
		// playerLevel is not among the pay extras, yet without it no pay screen opens.
		activity.generateOrder(ORDER.replace("\"playerLevel\":\"3\",", ""));
		idle();
		assertNull(Matrix.lastIntent);
	}
	
	@Test
	public void accountSwitchSendsTheCodeAndRestarts() {
		activity.goUserCenter();
		idle();
		assertEquals(258, Matrix.lastIntent.getIntExtra("function_code", 0));
		
		// The code returned by the account screen is sent as the token, and the process then exits
		// with status 0.
		assertEquals(0, exitStatusOf(() -> Matrix.lastCallback.onFinished("{\"errno\":0,\"data\":{\"code\":\"c-9\"}}")));
		assertEquals(Arrays.asList("UI Root.reloginSuccess({\"uid\":\"\",\"token\":\"c-9\"})"), unity());
		assertRelaunched();
		
		assertEquals(0, exitStatusOf(() -> Matrix.lastCallback.onFinished("{\"errno\":-1}")));
		// Index 1 because the log still holds the reloginSuccess from the first answer.
		assertEquals("UI Root.reloginFailed()", unity().get(1));
		assertRelaunched();
	}
	
	@Test
	public void logoutSendsLogoutFailedAndRestarts() {
		activity.logout();
		// The exit happens while the looper drains, so the logout work runs on the main looper.
		assertEquals(0, exitStatusOf(MainActivityTest::idle));
		assertEquals(Arrays.asList("UI Root.logoutFailed()"), unity());
		assertRelaunched();
	}
	
	@Test
	public void quitScreenAnswerTwoFinishesAndKillsTheProcess() {
		activity.onReturn();
		idle();
		assertEquals(2050, Matrix.lastIntent.getIntExtra("function_code", 0));
		Matrix.lastCallback.onFinished("{\"which\":2}");
		// Answer 2 finishes at once; the process is killed only when the activity is destroyed and
		// the looper runs again.
		assertTrue(activity.isFinishing());
		
		controller.destroy();
		idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
	
	@Test
	public void quitScreenAnswerOneFinishesAfterTheChooserChecks() {
		topTaskIs(activity.getPackageName());
		activity.onReturn();
		idle();
		// An answer without "which" must not finish the activity even a second later.
		Matrix.lastCallback.onFinished("{}");
		idleFor(1000);
		assertFalse(activity.isFinishing());
		
		Matrix.lastCallback.onFinished("{\"which\":1}");
		// Answer 1 finishes only after a delay: not within 400 ms, but within 600 ms.
		idleFor(400);
		assertFalse(activity.isFinishing());
		idleFor(200);
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void quitScreenAnswerOneWaitsWhileTheChooserIsOnTop() {
		// A top task in the "android" package keeps answer 1 from finishing for as long as it
		// stays on top.
		topTaskIs("android");
		activity.onReturn();
		idle();
		Matrix.lastCallback.onFinished("{\"which\":1}");
		idleFor(2000);
		assertFalse(activity.isFinishing());
		
		// Once the app's own package is on top, finishing follows within 200 ms.
		topTaskIs(activity.getPackageName());
		idleFor(200);
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void pushWritesTheScheduleAndItsServicePostsTheDueItem() throws Exception {
		// The app's data folder does not exist in the test file system, so it is created before
		// push writes into it.
		PushServiceTest.NOTIFY_FILE.getParentFile().mkdirs();
		String schedule = "[{\"id\":9,\"type\":\"1\",\"time\":\"000000\",\"title\":\"Daily\",\"text\":\"Come back\"}]";
		activity.push(schedule);
		// The schedule is stored verbatim as a single line.
		assertEquals(Arrays.asList(schedule), Files.readAllLines(PushServiceTest.NOTIFY_FILE.toPath()));
		
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
		PushService service = PushServiceTest.startService(started);
		PushService.PushItem item = service.PushItems.get(0);
		long due = System.currentTimeMillis() - 1000;
		// Setting nextTime a second in the past makes the item due on the next runTask.
		item.nextTime = due;
		service.runTask();
		
		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		Notification posted = shadowOf(manager).getNotification(item.id);
		assertEquals("Daily", shadowOf(posted).getContentTitle());
		assertEquals("Come back", shadowOf(posted).getContentText());
		assertEquals(R.drawable.ic_launcher, posted.getSmallIcon().getResId());
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// A type "1" item is rescheduled by exactly one day_delta from its old due time, not from
		// now.
		assertEquals(due + service.day_delta, item.nextTime);
	}
	
	@Test
	public void shareOpensTheOverlayWithEveryFieldAndToastsTheAnswer() throws Exception {
		activity.startShareWithFriend("{\"etTitle\":\"Title\",\"etDesc\":\"Desc\",\"etPic\":\"pic.png\","
				+ "\"etIcon\":\"icon.png\",\"etUiBg\":\"bg.png\",\"bLandScape\":\"true\"}");
		Intent share = Matrix.lastIntent;
		assertEquals(2069, share.getIntExtra("function_code", 0));
		assertEquals("Title", share.getStringExtra("share_title"));
		assertEquals("Desc", share.getStringExtra("share_desc"));
		assertEquals("pic.png", share.getStringExtra("share_pic"));
		assertEquals("icon.png", share.getStringExtra("share_icon"));
		assertEquals("bg.png", share.getStringExtra("share_share_menu_uri"));
		assertTrue(share.getBooleanExtra("screen_orientation", false));
		
		Matrix.lastCallback.onFinished("{\"errno\":0}");
		assertEquals("{\"errno\":0}", ShadowToast.getTextOfLatestToast());
	}
	
	/** What the game object has received, in order. */
	private static List<String> unity() {
		// UnityPlayer.UnitySendMessage logs each message as "object.method(message)", so the log
		// order is the order the game received them.
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}
	
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
	
	/**
	 * Replaces the ActivityManager's running tasks with a single task, so code that reads the top
	 * task sees packageName there.
	 */
	private void topTaskIs(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, "Top");
		shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(task));
	}
	
	private void assertRelaunched() {
		// getNextStartedActivity removes the intent it returns, so two calls in one test each see
		// their own relaunch.
		Intent relaunch = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
		// The relaunch must carry FLAG_ACTIVITY_CLEAR_TOP.
		assertNotEquals(0, relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
	
	/** Runs code that ends in System.exit, which a SecurityManager turns into an exception here. */
	@SuppressWarnings("removal")
	private static int exitStatusOf(Runnable run) {
		// Stays -1 when run finishes without calling System.exit.
		final int[] status = {-1};
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Allowing every other permission lets the test, and the restore in finally, proceed
			// while this manager is installed.
			@Override
			public void checkPermission(Permission perm) {
			}
			
			@Override
			public void checkExit(int code) {
				// The thrown exception stops System.exit; the catch below swallows it and the
				// finally restores the previous manager.
				status[0] = code;
				throw new SecurityException("System.exit(" + code + ")");
			}
		});
		try {
			run.run();
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(old);
		}
		return status[0];
	}
}
