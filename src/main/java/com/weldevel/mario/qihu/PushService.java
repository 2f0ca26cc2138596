/*
 * Shows scheduled local notifications. onStartCommand reads a JSON array from notify.txt, which
 * MainActivity.push writes, and turns it into PushItems, each with a computed next fire time. A
 * worker thread started in onCreate calls runTask every 60 seconds to post the notifications that
 * are due. Type "1" items repeat daily, or weekly on listed days, by adding delta to nextTime;
 * type "2" items fire once at an absolute time and are then removed. The service asks to be kept
 * alive by returning START_STICKY and by starting itself again in onDestroy.
 */
package com.weldevel.mario.qihu;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PushService extends Service
{
	int ID = 0;
	/**
	 * Holds the raw first line of notify.txt from the latest onStartCommand.
	 */
	String OBJ = "";
	NotificationManager mNotificationManager = null;
	Notification notify = null;
	PendingIntent pi = null;
	/**
	 * 7*24*3600*1000 = 604,800,000 ms, which fits in int before the value is widened to long.
	 */
	long week_delta = 7*24*3600*1000;
	/**
	 * 86,400,000 ms, one day.
	 */
	long day_delta = 24*3600*1000;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * nextTime is in epoch milliseconds, delta is added after each repeat firing, and id doubles
	 * as the notification id.
	 */
	class PushItem{
		public int id;
		public String type;
		public long nextTime;
		public long delta;
		public String title;
		public String text;
	}
	
	/**
	 * Null until the first onStartCommand, then cleared and rebuilt on every start command.
	 */
	List<PushItem> PushItems;
	
	/**
	 * The worker thread of this instance; onDestroy sets stopped and interrupts its sleep, so
	 * that the thread ends instead of running beside the next instance's.
	 */
	Thread pushMessageThread = null;
	volatile boolean stopped = false;
	
	@Override
	public void onCreate()
	{
		System.out.println("PushService::onCreate");
		super.onCreate();
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The thread loops until onDestroy stops it.
		pushMessageThread = new Thread(null, mTask, "getPushMessage");
		pushMessageThread.start(); 
	}
	
	Runnable mTask = new Runnable(){

		@Override
		public void run() {
			while (!stopped){
				try{
					// Any exception from runTask is discarded, including before onStartCommand has
					// created PushItems, and the loop goes on. Because of the 60-second sleep, a
					// notification can appear up to a minute after its time.
					runTask();
				}catch (Exception e){
				}
				sleep(60000);
			}
		}
	};
	
	@SuppressLint("SdCardPath")
	@Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId)
    {
		System.out.println("PushService::onStartCommand");
		
		// Maps the input day 1..7 to Calendar.DAY_OF_WEEK: 1 gives MONDAY (2) and 7 gives SUNDAY
		// (1).
		int[] dayFlag = new int[]{2,3,4,5,6,7,1};
		
		File file = new File("/data/data/" + getPackageName() + "/notify.txt");
		
		if (file.exists()) { 
			try {
				
				BufferedReader input =  new BufferedReader(new FileReader(file));
				// Only the first line is parsed.
				OBJ = input.readLine();
				input.close();
				
				if (PushItems != null)
				{
					PushItems.clear();
				}else{
					PushItems = new ArrayList<PushItem>();
				}
				
				long curTime = System.currentTimeMillis();
				// Ids restart at 1 on every reload and are given in parse order, one per generated
				// item; the JSON "id" value itself is never used.
				int id = 0;
				
				JSONArray js_objs = new JSONArray(OBJ);
				for (int i = 0; i < js_objs.length(); i++) {
					JSONObject js_obj = js_objs.getJSONObject(i);
					
					if (!js_obj.has("id") || !js_obj.has("type"))
					{
						continue;
					}
					
					if (js_obj.get("type").toString().equals("1"))
					{
						if (!js_obj.has("days"))
						{
							// time is "HHmmss"; for example, "203000" gives 20:30:00.
							String dst_time = js_obj.get("time").toString();
							int dst_hour = Integer.parseInt(dst_time.substring(0,2));
							int dst_minute = Integer.parseInt(dst_time.substring(2,4));
							int dst_second = Integer.parseInt(dst_time.substring(4,6));
							
							Calendar curCalender = Calendar.getInstance();
							curCalender.setTimeInMillis(curTime);
							
							// nextCalender is the same object as curCalender, so the target time
							// is set on today's date.
							Calendar nextCalender = curCalender;
							nextCalender.set(Calendar.HOUR_OF_DAY, dst_hour);
							nextCalender.set(Calendar.MINUTE, dst_minute);
							nextCalender.set(Calendar.SECOND, dst_second);
							
							long nextTime = nextCalender.getTimeInMillis();
							// For example, at 21:00 a target of 20:30 has passed, so the first
							// firing moves to 20:30 tomorrow.
							if (curTime > nextTime)
							{
								nextTime += day_delta;
							}
							
							PushItem item = new PushItem();	
							item.id = ++id;
							item.type = js_obj.get("type").toString();
							item.title = js_obj.get("title").toString();
							item.text = js_obj.get("text").toString();
							item.nextTime = nextTime;
							item.delta = day_delta;
							PushItems.add(item);
						}
						else
						{
							JSONArray js_days = js_obj.getJSONArray("days");
							
							String dst_time = js_obj.get("time").toString();
							int dst_hour = Integer.parseInt(dst_time.substring(0,2));
							int dst_minute = Integer.parseInt(dst_time.substring(2,4));
							int dst_second = Integer.parseInt(dst_time.substring(4,6));
							
							for (int x = 0; x < js_days.length(); x++)
							{
								// Days outside 1..7 are skipped, and each valid day becomes its
								// own weekly item with its own id.
								int dst_day = Integer.parseInt(js_days.get(x).toString());
								if (dst_day >= 1 && dst_day <= 7)
								{
									Calendar curCalender = Calendar.getInstance();
									curCalender.setTimeInMillis(curTime);
									
									Calendar nextCalender = curCalender;
									// Sets the weekday within the current calendar week; if that
									// moment has already passed, one week is added below.
									nextCalender.set(Calendar.DAY_OF_WEEK, dayFlag[dst_day-1]);
									nextCalender.set(Calendar.HOUR_OF_DAY, dst_hour);
									nextCalender.set(Calendar.MINUTE, dst_minute);
									nextCalender.set(Calendar.SECOND, dst_second);
									
									long nextTime = nextCalender.getTimeInMillis();
									if (curTime > nextTime)
									{
										nextTime += week_delta;
									}
									
									PushItem item = new PushItem();	
									item.id = ++id;
									item.type = js_obj.get("type").toString();
									item.title = js_obj.get("title").toString();
									item.text = js_obj.get("text").toString();
									item.nextTime = nextTime;
									item.delta = week_delta;
									PushItems.add(item);
								}
							}
						}
					}
					else if (js_obj.get("type").toString().equals("2"))
					{
						String dst_time = js_obj.get("time").toString();
						// time is "yyyyMMddHHmmss", read as fixed-width digit fields.
						int dst_year = Integer.parseInt(dst_time.substring(0,4));
						int dst_month = Integer.parseInt(dst_time.substring(4,6));
						int dst_day = Integer.parseInt(dst_time.substring(6,8));
						int dst_hour = Integer.parseInt(dst_time.substring(8,10));
						int dst_minute = Integer.parseInt(dst_time.substring(10,12));
						int dst_second = Integer.parseInt(dst_time.substring(12,14));
						
						Calendar curCalender = Calendar.getInstance();
						curCalender.setTimeInMillis(curTime);
						
						Calendar nextCalender = curCalender;
						nextCalender.set(Calendar.YEAR, dst_year);
						// Calendar months start at 0, so the parsed month is reduced by one.
						nextCalender.set(Calendar.MONTH, dst_month-1);
						nextCalender.set(Calendar.DATE, dst_day);
						nextCalender.set(Calendar.HOUR_OF_DAY, dst_hour);
						nextCalender.set(Calendar.MINUTE, dst_minute);
						nextCalender.set(Calendar.SECOND, dst_second);
							
						long nextTime = nextCalender.getTimeInMillis();
						// A time that has already passed produces no item at all.
						if (curTime < nextTime)
						{
							PushItem item = new PushItem();	
							item.id = ++id;
							item.type = js_obj.get("type").toString();
							item.title = js_obj.get("title").toString();
							item.text = js_obj.get("text").toString();
							item.nextTime = nextTime;
							item.delta = week_delta;
							PushItems.add(item);
						}
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else{
			System.out.println("file not existed");
	    }
		return START_STICKY;
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		stopped = true;
		pushMessageThread.interrupt();
		
		// Starts the service again as soon as it is destroyed.
		Intent intent = new Intent(this, PushService.class);
		startService(intent);
	}
	
	public static void sleep(long mseconds)
	{
		try {
			Thread.sleep(mseconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public synchronized void runTask() throws Exception
    {
		System.out.println("PushService::runTask");
		
		long curTime = System.currentTimeMillis();
		
		// An explicit iterator is used because type "2" items are removed during the loop, which
		// removing through the list itself would not allow.
		Iterator<PushItem> iterator = PushItems.iterator();
		while (iterator.hasNext()){
			PushItem item = iterator.next();
			if (item.type.equals("1"))
			{
				if (curTime >= item.nextTime)
				{
					// nextTime moves forward by only one delta, so if several periods were missed,
					// the item fires on successive ticks until nextTime passes the current time.
					item.nextTime += item.delta;
					
					Intent mI = new Intent(this, MainActivity.class);
					mI. setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// Tapping the notification opens MainActivity, and SINGLE_TOP reuses it if it
					// is already on top.
					pi = PendingIntent.getActivity(this, 0, mI, 0);
					
					notify = new Notification.Builder(this).setAutoCancel(true)
			                .setTicker("\u60a8\u6709\u4e00\u6761\u65b0\u6d88\u606f").setSmallIcon(R.drawable.ic_launcher)  
			                .setContentTitle(item.title).setContentText(item.text).setDefaults(Notification.DEFAULT_ALL)  
			                .setWhen(System.currentTimeMillis()).setContentIntent(pi).build();  

					// Posting with the item's id replaces any earlier notification from the same
					// item.
					mNotificationManager.notify(item.id, notify);
					
					System.out.println("PushService::runTask itemid="+item.id);
				}
			}
			else if (item.type.equals("2"))
			{
				if (curTime >= item.nextTime)
				{
					// one-shot item: drop it through the iterator
					iterator.remove();

					Intent mI = new Intent(this, MainActivity.class);
					mI. setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					pi = PendingIntent.getActivity(this, 0, mI, 0);
					
					notify = new Notification.Builder(this).setAutoCancel(true)
			                .setTicker("\u60a8\u6709\u4e00\u6761\u65b0\u6d88\u606f").setSmallIcon(R.drawable.ic_launcher)  
			                .setContentTitle(item.title).setContentText(item.text).setDefaults(Notification.DEFAULT_ALL)  
			                .setWhen(System.currentTimeMillis()).setContentIntent(pi).build();  
							
					mNotificationManager.notify(item.id, notify);
					
					System.out.println("PushService::runTask itemid="+item.id);
				}
			}
		}		
	}
}
