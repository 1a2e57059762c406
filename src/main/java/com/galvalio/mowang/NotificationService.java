/*
 * Keeps a list of scheduled notifications in an INI file in the app's files directory, and sets
 * one RTC_WAKEUP alarm for the earliest active entry. When the game starts it, the service cancels
 * the pending alarm and registers a receiver that applies add, update, deactivate, clear and
 * clock-offset commands, saving the file after each one. The alarm is set again in onDestroy. Any
 * other start holds a CPU wake lock, sets the alarm from the saved entries and stops itself. The
 * lock is released in onDestroy. Times are stored in "service time" milliseconds (wall clock minus
 * spaceTimeByService) and converted back to wall clock when the alarm is set.
 */
package com.galvalio.mowang;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.galvalio.mowang.datastruct.NotificationData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NotificationService extends Service
{
	/**
	 * The receiver accepts only this action. The payload is INI text in the "data" extra, under
	 * the SECTION_HEAD section.
	 */
	public static final String NOTIFICATION_DATA_ACTION = "com.galvalio.mowang.notification_data_action";
	/**
	 * disableAlert and enableAlert both build this action with request code 0. Because
	 * PendingIntent matching ignores extras, cancelling one of them cancels the alarm set by the
	 * other.
	 */
	public static final String NOTIFICATION_ALERT_ACTION = "com.galvalio.mowang.ALARM_ALERT";

	public static String ACTIVITY_NAME = "com.galvalio.mowang.MoWangActivity";

	public static int ICON_ID = R.drawable.app_icon; // 图标

	private final static String SECTION_HEAD = "NOTIFICATION_SECTION_HEAD";
	/**
	 * Saved entries use this prefix plus a 1-based index. loadNotificationFile reads
	 * Notification_1 through Notification_count.
	 */
	private final static String PRE_NOTIFICATION_SECTIONNAME = "Notification_";
	public static final int SERVICE_START_BY_GAME = 1;
	public static final int SERVICE_START_BY_ALERT = 2;

	public static final String SERVICE_START_INTENT_EXTRA = "intent.extra.notification_start";

	/**
	 * Values of the "opt" key in a broadcast payload.
	 */
	public static final int ADD = 1;
	public static final int REMOVE = 2;
	public static final int UPDATE = 3;
	public static final int CLEAR = 4;
	public static final int SET_SERVICE_TIME = 5;

	private final static int KILLER = 1; // 检测service

	private final static int ALARM_TIMEOUT_SECONDS = 3;


	/**
	 * Maps the caller's id to its entry. It is rebuilt from the file on every onStartCommand.
	 */
	private HashMap<Integer, NotificationData> mNotificationMap = null;

	private int serviceStartType = SERVICE_START_BY_GAME;
	/**
	 * Offset in ms between the device clock and the caller's clock. For example, if the device
	 * clock reads 1,000,000 ms and service_time is 990 s, the offset is 10,000 and getServiceTime
	 * returns 990,000.
	 */
	private long spaceTimeByService = 0;

	private String notificationFileName = "";
	/**
	 * Holds the entry sections plus the "size" and "spaceTimeByService" sections.
	 * saveNotificationFile writes all of them out.
	 */
	IniFile m_notificationFile;

	/**
	 * Non-null only while dynamicReceiver is registered.
	 */
	private IntentFilter filter_dynamic = null;

	public IBinder onbind(Intent intent)
	{
		return null;
	}

	// 返回START_NOT_STICKY：service进程被kill后，系统不会自动重新创建service。
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int iret = START_NOT_STICKY;

		try
		{
			Log.i("tuisong", "onStartCommand");
			// If the extra is missing, the start is treated as an alert start.
			serviceStartType = intent.getIntExtra(SERVICE_START_INTENT_EXTRA, SERVICE_START_BY_ALERT);
			notificationFileName = getApplicationContext().getFilesDir().getAbsolutePath() + "/notification.ini";
			// The map and the file are reset on every start, so in-memory state is always replaced
			// by what was saved.
			mNotificationMap = new HashMap<Integer, NotificationData>();

			m_notificationFile = new IniFile();
			m_notificationFile.open(notificationFileName);
			loadNotificationFile();

			if ( serviceStartType == SERVICE_START_BY_GAME )
			{
				// While the game runs, no alarm is pending. onDestroy sets it again.
				disableAlert(this);
				addReceiveListener();
			}
			else if ( serviceStartType == SERVICE_START_BY_ALERT )
			{
				NotificationAlertWakeLock.acquireCpuWakeLock(this);
				calculateNextNotification();
				// The alert path only needs to set the next alarm, so the service stops at once
				// and the wake lock is released in onDestroy.
				stopSelf();
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a null intent, is only logged. The fields stay in whatever
			// state they reached.
			Log.i("tuisong", "create failed     " + e.toString());
		}

		return iret;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		Log.i("tuisong", "Service   onDestroy  ");

		if ( serviceStartType == SERVICE_START_BY_GAME )
		{
			// Sets the alarm before the receiver goes away, so saved notifications still fire
			// after the game stops.
			calculateNextNotification();
			removeReceiveListener();
		}
		else
		{
			NotificationAlertWakeLock.releaseCpuLock();
		}

		super.onDestroy();
	}

	private long getServiceTime()
	{
		return System.currentTimeMillis() - spaceTimeByService;

	}

	// 已过期的通知按cd_time周期推到下一次触发时间；无周期则返回0
	private long updateNotificationTime(long time, long cd_time)
	{
		// A time still in the future is returned unchanged.
		if ( time > getServiceTime() )
		{
			return time;
		}

		// A past entry with no period returns 0, and callers then mark it inactive.
		if ( cd_time == 0 )
		{
			return 0;
		}

		Long distance = getServiceTime() - time;
		// The time is advanced by whole periods until it is past now. For example, with time 1000,
		// cd_time 300 and now 1700: distance 700, ceil(700/300) = 3, giving 1900.
		long diff = time + (long) Math.ceil((double) (distance) / cd_time) * cd_time;
		// Landing exactly on now adds one more period. For example, with now 1600: ceil(600/300) =
		// 2 gives 1600, which becomes 1900, so the result is always later than now.
		if ( diff == getServiceTime() )
		{
			diff += cd_time;
		}
		time = diff;

		return time;
	}

	/**
	 * Updates the entry for id if it exists, keeping its sectionName, or creates one. The time is
	 * normalized, and a result of 0 forces the entry inactive whatever active was passed.
	 * smallIcon is always ICON_ID.
	 */
	private NotificationData addOneNotification(Integer id, String title, String text, long time, long cd_time, int active, int notify_id)
	{
		NotificationData one_item = null;

		if ( mNotificationMap.containsKey(id) && mNotificationMap.get(id) != null )
		{
			one_item = mNotificationMap.get(id);
		}
		else
		{
			one_item = new NotificationData();
			mNotificationMap.put(id, one_item);

			// The map size is read after the put, so the first entry becomes Notification_1. This
			// matches the 1-based loop in loadNotificationFile.
			one_item.sectionName = PRE_NOTIFICATION_SECTIONNAME + mNotificationMap.size();
		}

		one_item.title = title;
		one_item.text = text;
		one_item.active = active;
		one_item.id = id;

		one_item.cd_time = cd_time;
		one_item.time = updateNotificationTime(time, cd_time);
		if ( one_item.time == 0 )
		{
			active = 0;
			one_item.active = active;
		}

		one_item.notify_id = notify_id;
		one_item.smallIcon = ICON_ID;

		return one_item;
	}

	/**
	 * Only clears the active flag. The entry and its section stay, so REMOVE can save active=0. An
	 * unknown id does nothing.
	 */
	private void disactiveOneNotification(int id)
	{
		if ( mNotificationMap.containsKey(id) )
		{
			NotificationData one_item = mNotificationMap.get(id);
			one_item.active = 0;
		}
	}

	public static void disableAlert(Context context)
	{
		Log.i("tuisong", "disableAlert"); 

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(NOTIFICATION_ALERT_ACTION);

		// FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent, and am.cancel then
		// removes the alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		System.out.println(sender);

		am.cancel(sender);
	}

	private void enableAlert(Context context, NotificationData notification_item)
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Create a new PendingIntent and add it to the AlarmManager

		Intent intent = new Intent(NOTIFICATION_ALERT_ACTION);
		setNotificationIntentData(intent, notification_item);

		// FLAG_CANCEL_CURRENT replaces the previous PendingIntent, so the new extras are
		// delivered.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// Converts service time back to wall clock. For example, 1900 plus an offset of 10,000
		// fires at 11,900.
		am.set(AlarmManager.RTC_WAKEUP, notification_item.time + spaceTimeByService, sender);

	}


	private void calculateNextNotification()
	{
		// Cancelling first leaves at most one alarm pending.
		disableAlert(this);

		NotificationData next_notification_item = null;

		Iterator<Map.Entry<Integer, NotificationData>> iter = mNotificationMap.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry<Integer, NotificationData> entry = iter.next();
			NotificationData one_item = entry.getValue();

			// Past periodic entries are advanced in the map only. The file is written only by the
			// receiver paths.
			one_item.time = updateNotificationTime(one_item.time, one_item.cd_time);
			if ( one_item.time == 0 )
			{
				one_item.active = 0;
			}

			if ( one_item.time <= 0 )
			{
				continue;
			}

			if ( one_item.active != 1 )
			{
				continue;
			}

			if ( next_notification_item == null )
			{
				next_notification_item = one_item;
				continue;
			}

			// Keeps the smallest time among entries with time > 0 and active == 1. If none
			// qualify, no alarm remains set.
			if ( one_item.time < next_notification_item.time )
			{
				next_notification_item = one_item;
			}
		}

		if ( next_notification_item != null )
		{
			Log.i("tuisong", "next     time        " + String.valueOf(next_notification_item.time) + "               " + String.valueOf(getServiceTime()));
			enableAlert(this, next_notification_item);
		}

	}

	/**
	 * Times and periods in the payload are in seconds and are multiplied by 1000 here. Changes
	 * made here do not set an alarm; that happens in onDestroy.
	 */
	private BroadcastReceiver dynamicReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean isNotificationDataIntent = intent.getAction().equals(NOTIFICATION_DATA_ACTION);
			try
			{
				if ( isNotificationDataIntent )
				{
					String data_string = intent.getStringExtra("data");

					IniFile pItemFile = new IniFile();
					pItemFile.open_string(data_string);

					String section_string = SECTION_HEAD;

					int opt = Integer.valueOf(pItemFile.getString(section_string, "opt", "0"));

					Integer id = Integer.valueOf(pItemFile.getString(section_string, "id", "0"));

					long cd_time = (Long.valueOf(pItemFile.getString(section_string, "cd_time", "0")));

					long time = (Long.valueOf(pItemFile.getString(section_string, "time", "0")));

					String title = pItemFile.getString(section_string, "title", "");

					String text = pItemFile.getString(section_string, "text", "");

					int active = Integer.valueOf(pItemFile.getString(section_string, "active", "1"));

					int notify_id = Integer.valueOf(pItemFile.getString(section_string, "notify_id", "1"));

					long service_time = Long.valueOf(pItemFile.getString(section_string, "service_time", "0"));

					// An id of 0 or a missing id drops the broadcast. This includes CLEAR and
					// SET_SERVICE_TIME, so those also need a non-zero id.
					if ( id == 0 )
					{
						return;
					}

					NotificationData item;

					// ADD and UPDATE take the same upsert path.
					if ( opt == ADD )
					{
						item = addOneNotification(id, title, text, time * 1000, cd_time * 1000, active, notify_id);
						saveNotificationInFile(item);
						saveNotificationFile();
					}
					else if ( opt == REMOVE )
					{
						disactiveOneNotification(id);
						// For an unknown id, get returns null and saveNotificationInFile swallows
						// the failure. The file is still saved.
						saveNotificationInFile(mNotificationMap.get(id));
						saveNotificationFile();
					}
					else if ( opt == UPDATE )
					{
						item = addOneNotification(id, title, text, time * 1000, cd_time * 1000, active, notify_id);
						saveNotificationInFile(item);
						saveNotificationFile();
					}
					else if ( opt == CLEAR )
					{
						mNotificationMap.clear();
						m_notificationFile.clear();
						saveNotificationFile();

					}
					else if ( opt == SET_SERVICE_TIME )
					{
						if ( service_time == 0 )
						{
							return;
						}

						// For example, if now is 1,000,000 ms and service_time is 990, the offset
						// is 10,000.
						spaceTimeByService = System.currentTimeMillis() - (service_time * 1000);
						m_notificationFile.setLong("spaceTimeByService", "value", spaceTimeByService);
						saveNotificationFile();

					}
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	};

	private void addReceiveListener()
	{
		// Unregisters first, so the receiver is never registered twice.
		if ( filter_dynamic != null )
		{
			removeReceiveListener();
		}
		filter_dynamic = new IntentFilter();
		filter_dynamic.addAction(NOTIFICATION_DATA_ACTION);
		if ( Build.VERSION.SDK_INT >= 33 )
		{
			// From API 33, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app.
			registerReceiver(dynamicReceiver, filter_dynamic, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(dynamicReceiver, filter_dynamic);
		}
	}

	private void removeReceiveListener()
	{
		// unregisterReceiver throws if the receiver is not registered, so this must be paired with
		// addReceiveListener.
		this.unregisterReceiver(dynamicReceiver);

		filter_dynamic = null;
	}

	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			int i = msg.what;
		}
	};

	/**
	 * Writes only into the parsed INI. saveNotificationFile must follow for the change to reach
	 * disk. Exceptions, such as a null item, are swallowed.
	 */
	private void saveNotificationInFile(NotificationData item)
	{
		try
		{
			String sectionname = item.sectionName;
			m_notificationFile.setInt(sectionname, "id", item.id);
			m_notificationFile.setString(sectionname, "title", String.valueOf(item.title));
			m_notificationFile.setString(sectionname, "text", String.valueOf(item.text));
			m_notificationFile.setString(sectionname, "ticker", String.valueOf(item.ticker));

			m_notificationFile.setLong(sectionname, "time", item.time);
			m_notificationFile.setLong(sectionname, "cd_time", item.cd_time);

			m_notificationFile.setInt(sectionname, "active", item.active);
			m_notificationFile.setInt(sectionname, "notify_id", item.notify_id);
		}
		catch (Exception e)
		{

		}

	}

	private void loadOneNotificationInFile(int i)
	{
		try
		{
			// Stored times are already in ms, so they are not scaled. They pass through
			// addOneNotification, which advances stale entries and drops a one-shot entry that has
			// expired.
			String sectionname = PRE_NOTIFICATION_SECTIONNAME + String.valueOf(i);
			NotificationData item;
			String title, text, ticker;
			Long time = 0L;
			Long cd_time = 0L;
			Integer id = 0;
			int active = 0, notify_id = 0;

			id = m_notificationFile.getInt(sectionname, "id", 0, true);
			// A section without an id is skipped.
			if ( id == 0 )
			{
				return;
			}

			title = m_notificationFile.getString(sectionname, "title", "", true);
			text = m_notificationFile.getString(sectionname, "text", "", true);
			ticker = m_notificationFile.getString(sectionname, "ticker", "", true);

			time = m_notificationFile.getLong(sectionname, "time", 0l, true);
			cd_time = m_notificationFile.getLong(sectionname, "cd_time", 0l, true);
			active = m_notificationFile.getInt(sectionname, "active", 0, true);
			notify_id = m_notificationFile.getInt(sectionname, "notify_id", 0, true);

			item = addOneNotification(id, title, text, time, cd_time, active, notify_id);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void saveNotificationFile()
	{
		try
		{
			// The count written here is the loop bound used by loadNotificationFile.
			m_notificationFile.setInt("size", "count", mNotificationMap.size());
			m_notificationFile.save(notificationFileName);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void loadNotificationFile()
	{
		try
		{
			// With no saved offset, service time equals wall clock until SET_SERVICE_TIME arrives.
			spaceTimeByService = m_notificationFile.getLong("spaceTimeByService", "value", 0L);

			int count = 0;

			count = m_notificationFile.getInt("size", "count", 0);

			for ( int i = 0; i < count; i++ )
			{
				loadOneNotificationInFile(i + 1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Pairs with getNotificationIntentData, so the extra key names must match in both.
	 */
	public static void setNotificationIntentData(Intent intent, NotificationData notification_data)
	{
		// Put the notification data in the extras
		intent.putExtra("notify_id", notification_data.notify_id);
		intent.putExtra("text", notification_data.text);
		intent.putExtra("title", notification_data.title);
		intent.putExtra("smallIcon", notification_data.smallIcon);

	}

	public static NotificationData getNotificationIntentData(Intent intent)
	{
		NotificationData notification_data = new NotificationData();

		// Get the notification data from the extras
		notification_data.notify_id = intent.getIntExtra("notify_id", 1);
		notification_data.text = intent.getStringExtra("text");
		notification_data.title = intent.getStringExtra("title");
		notification_data.smallIcon = intent.getIntExtra("smallIcon", 1);

		return notification_data;
	}
	public static void startService(Context context)
	{
		Intent notificationSer = new Intent(context, NotificationService.class);
		// Marks the start as a game start, which selects the receiver path in onStartCommand.
		notificationSer.putExtra(NotificationService.SERVICE_START_INTENT_EXTRA, NotificationService.SERVICE_START_BY_GAME);
		context.startService(notificationSer);
	}

	public static void stopService(Context context)
	{
		Intent notificationSer = new Intent(context, NotificationService.class);
		// Stopping the service runs onDestroy, which sets the next alarm on the game path.
		context.stopService(notificationSer);
	}

	private void enableKiller()
	{
		stopSelf();
	}
}
