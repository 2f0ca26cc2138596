/*
 * Tests PushService's reading of the schedule file and its posting of due notifications. startWith
 * writes a one-line JSON schedule to the app's notify file and starts the service through
 * startService. startService waits until the service's "getPushMessage" worker threads are
 * sleeping, so the test can call runTask itself without racing them. Tests then inspect PushItems,
 * force an item due by moving its nextTime, and check the notification that runTask posts and how
 * the item is kept or dropped.
 */
package com.weldevel.mario.qihu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	
	/** The path the app uses, in its data folder on a device; the tests make that folder. */
	static final File NOTIFY_FILE = new File("/data/data/com.weldevel.mario.qihu/notify.txt");
	
	@After
	public void removeSchedule() {
		NOTIFY_FILE.delete();
	}
	
	/**
	 * Creates the service and, once every worker thread sleeps between its runTask calls, hands
	 * it the start command, so the test's own runTask calls don't race a worker.
	 */
	static PushService startService(Intent intent) throws InterruptedException {
		ServiceController<PushService> controller = Robolectric.buildService(PushService.class, intent).create();
		boolean busy = true;
		// Repeats every 10 ms until no thread named "getPushMessage" is in any state other than
		// TIMED_WAITING; when there is no such thread, it stops after one pass.
		while (busy) {
			busy = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				busy |= thread.getName().equals("getPushMessage") && thread.getState() != Thread.State.TIMED_WAITING;
			}
			Thread.sleep(10);
		}
		// Delivers the start intent with flags 0 and start id 1.
		return controller.startCommand(0, 1).get();
	}
	
	private static PushService startWith(String schedule) throws Exception {
		NOTIFY_FILE.getParentFile().mkdirs();
		// The trailing newline matches the single-line file that MainActivity.push writes.
		Files.write(NOTIFY_FILE.toPath(), (schedule + "\n").getBytes(StandardCharsets.UTF_8));
		Context context = RuntimeEnvironment.getApplication();
		return startService(new Intent(context, PushService.class));
	}
	
	@Test
	public void scheduleRules() throws Exception {
		long before = System.currentTimeMillis();
		PushService service = startWith("["
				+ "{\"id\":1,\"type\":\"1\",\"time\":\"000000\",\"title\":\"a\",\"text\":\"daily, passed\"},"
				+ "{\"type\":\"1\",\"time\":\"000000\",\"title\":\"b\",\"text\":\"no id\"},"
				+ "{\"id\":2,\"type\":\"1\",\"time\":\"123000\",\"days\":[0,1,7,8],\"title\":\"c\",\"text\":\"weekly\"},"
				+ "{\"id\":3,\"type\":\"2\",\"time\":\"20000101120000\",\"title\":\"d\",\"text\":\"once, past\"}]");
		long after = System.currentTimeMillis();
		// Four entries yield three items: the entry without an id and the one-shot dated in the
		// past produce none, while the weekly entry yields two.
		assertEquals(3, service.PushItems.size());
		
		PushService.PushItem daily = service.PushItems.get(0);
		assertEquals(service.day_delta, daily.delta);
		// The daily item falls at the next midnight, strictly after parsing ended and no more than
		// one day after it began.
		assertTrue(daily.nextTime > after && daily.nextTime <= before + service.day_delta);
		assertEquals(0, calendarOf(daily.nextTime).get(Calendar.HOUR_OF_DAY));
		
		// Of days 0, 1, 7 and 8, only 1 and 7 give items, on Monday and Sunday, carrying ids 2 and
		// 3.
		int[] weekdays = {Calendar.MONDAY, Calendar.SUNDAY};
		for (int i = 0; i < weekdays.length; i++) {
			PushService.PushItem weekly = service.PushItems.get(i + 1);
			assertEquals(i + 2, weekly.id);
			assertEquals(service.week_delta, weekly.delta);
			assertTrue(weekly.nextTime > after && weekly.nextTime <= before + service.week_delta);
			Calendar at = calendarOf(weekly.nextTime);
			assertEquals(weekdays[i], at.get(Calendar.DAY_OF_WEEK));
			assertEquals(12, at.get(Calendar.HOUR_OF_DAY));
			assertEquals(30, at.get(Calendar.MINUTE));
		}
	}
	
	@Test
	public void aDueOneShotItemPostsAndIsRemoved() throws Exception {
		PushService service = startWith("[{\"id\":5,\"type\":\"2\",\"time\":\"20991231235959\",\"title\":\"Once\",\"text\":\"Event\"}]");
		PushService.PushItem once = service.PushItems.get(0);
		// A type "2" time is read as yyyyMMddHHmmss, so the 2099 date lies in the future until the
		// test moves it.
		assertEquals(2099, calendarOf(once.nextTime).get(Calendar.YEAR));
		once.nextTime = System.currentTimeMillis() - 1000;
		service.runTask();
		
		// A one-shot item is posted once and then removed rather than rescheduled.
		assertEquals(0, service.PushItems.size());
		NotificationManager manager = service.getSystemService(NotificationManager.class);
		assertEquals("Once", shadowOf(shadowOf(manager).getNotification(once.id)).getContentTitle());
	}
	
	@Test
	public void destroyStopsTheWorkerThread() throws Exception {
		// Taking a snapshot before create lets only threads started by this service be checked.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<PushService> controller = Robolectric.buildService(PushService.class).create();
		controller.destroy();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("getPushMessage") && !before.contains(thread)) {
				// Each new worker must end within 5 seconds of destroy; when no worker was
				// started, nothing is asserted.
				thread.join(5000);
				assertFalse(thread.isAlive());
			}
		}
	}
	
	private static Calendar calendarOf(long millis) {
		// Uses the default time zone, the one in which the expected hours and weekdays are
		// checked.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar;
	}
}
