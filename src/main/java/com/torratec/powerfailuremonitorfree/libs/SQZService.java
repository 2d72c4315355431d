package com.torratec.powerfailuremonitorfree.libs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;

/**
 * Base for services whose commands arrive as Messages, start intents or local broadcasts, each
 * routed through a table the subclass returns in onCreate. A null table turns that route off.
 */
public abstract class SQZService extends Service
	{
	protected HashMap<String, SQZInterfaceCommandReceiver> mHashMapLocalBroadcastReceivers;
	protected HashMap<String, SQZInterfaceIntentHandler> mHashMapActionIntentHandlers;
	protected HashMap<Integer, SQZInterfaceMessageHandler> mHashMapMessageHandlers;

	// Local broadcast manager...
	protected LocalBroadcastManager mLocalBroadcastManager;

	public boolean mbRunning;

	protected Notification mNotification;
	protected Notification.Builder mNotificationBuilder;

	// Shared preferences...
	protected SharedPreferences mSharedPreferences;
	protected SharedPreferences.Editor mSharedPreferencesEditor;
	protected String mstrPackageName;

	/**
	 * Receives local broadcasts from other components and passes each one to the
	 * SQZInterfaceCommandReceiver registered for its action in mHashMapLocalBroadcastReceivers.
	 */
	protected BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver()
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String strAction;
			strAction = intent.getAction();
			// Broadcasts whose action has no entry are ignored. The map is never null here, since
			// the receiver is only registered when it exists.
			if (mHashMapLocalBroadcastReceivers.containsKey(strAction))
				{
				mHashMapLocalBroadcastReceivers.get(strAction).onCommandReceived(context, intent);
				}
			}
		};

	/**
	 * Message handler.
	 * <p>
	 * Subclasses supply a HashMap through onGetMessageHandlers() which maps command IDs to
	 * SQZInterfaceMessageHandler objects. This allows sending Message objects to the handler by
	 * calling sendMessageCommand(). When the Message arrives at the handler, it looks up the
	 * what value in mHashMapMessageHandlers and calls the onMessage method of the matching
	 * SQZInterfaceMessageHandler object.
	 */
	Handler mHandlerWorker = new Handler()
		{
		public void handleMessage(Message msg)
			{
			// Handle the command, if there's anything to handle it...
			if (mHashMapMessageHandlers != null && mHashMapMessageHandlers.containsKey(msg.what) && mHashMapMessageHandlers.get(msg.what) != null)
				{
				mHashMapMessageHandlers.get(msg.what).onMessage(msg);
				}

			// Remove the message so that it doesn't build up within the message queue...
			removeMessages(msg.what);
			}
		};

	/**
	 * Free resources in an orderly manner.
	 */
	@Override
	public void onDestroy()
		{
		// Remove all messages from the handler...
		mHandlerWorker.removeCallbacksAndMessages(null);
		// Remove the local broadcast monitor...
		if (mHashMapLocalBroadcastReceivers != null)
			{
			mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
			}
		releaseResources();
		super.onDestroy();
		}

	/**
	 * Send a message to a message handler object within this thread.
	 * 
	 * @param nCommand
	 *            The command to send to the handler.
	 */
	protected void sendMessageCommand(int nCommand)
		{
		Message msg;
		msg = Message.obtain();
		msg.what = nCommand;
		mHandlerWorker.sendMessage(msg);
		}

	/**
	 * Send a message to a message handler object within this thread.
	 * 
	 * @param msg
	 *            The message to send to the handler.
	 */
	protected void sendMessageCommand(Message msg)
		{
		mHandlerWorker.sendMessage(msg);
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		String strAction;

		if (mHashMapActionIntentHandlers != null)
			{
			// Get the incoming action...
			strAction = intent.getAction();
			// If there is a handler defined for this action, call it...
			if (mHashMapActionIntentHandlers.containsKey(strAction))
				{
				mHashMapActionIntentHandlers.get(strAction).onIntent(intent);
				}
			}
		return Service.START_NOT_STICKY; // Request that the service is not restarted if killed by the system
		}

	@Override
	public void onCreate()
		{
		super.onCreate();
		// getClass() is the concrete subclass, so the preferences file is named after the
		// subclass's package, not this one.
		mstrPackageName = getClass().getPackage().getName();
		// Get handler tables...
		mHashMapMessageHandlers = onGetMessageHandlers();
		mHashMapActionIntentHandlers = onGetActionIntentHandlers();
		mHashMapLocalBroadcastReceivers = onGetLocalBroadcastReceivers();
		// Bind the local broadcast monitor...
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		// If there's a local broadcast receiver table...
		if (mHashMapLocalBroadcastReceivers != null)
			{
			// Prepare an intent filter with the actions defined in the receiver table...
			IntentFilter filter;
			filter = new IntentFilter();
			for (String strCommand : mHashMapLocalBroadcastReceivers.keySet())
				{
				// Actions added to the broadcast map later are not delivered, because the filter
				// is fixed once registered.
				filter.addAction(strCommand);
				}
			// We now have a filter containing all of the commands that the intent-based receiver will monitor...
			mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, filter);
			}

		// Set up the shared preferences object...
		mSharedPreferences = this.getSharedPreferences(mstrPackageName, Context.MODE_PRIVATE);
		// One editor is kept for the service's lifetime. Its changes persist only after commit()
		// or apply().
		mSharedPreferencesEditor = mSharedPreferences.edit();
		}

	@Nullable
	@Override
	public IBinder onBind(Intent intent)
		{
		// Binding is not supported; clients talk to the service through start intents and local
		// broadcasts.
		return null;
		}

	/**
	 * Subclasses of SQZService should implement this method to release their resources.
	 */
	protected void releaseResources()
		{
		}

	protected abstract HashMap<Integer, SQZInterfaceMessageHandler> onGetMessageHandlers();

	protected abstract HashMap<String, SQZInterfaceIntentHandler> onGetActionIntentHandlers();

	protected abstract HashMap<String, SQZInterfaceCommandReceiver> onGetLocalBroadcastReceivers();

	/**
	 * Set the notification and start the service in the foreground.
	 * 
	 * @param homeClass
	 *            The home activity that is started when the user clicks on the notification.
	 * @param strTitle
	 *            The title of the notification.
	 * @param strDescription
	 *            A description of the notification.
	 * @param nSmallIconResourceID
	 *            The resource ID of the small icon, also used as the large icon on API 23 and above.
	 */
	protected void setNotification(Class<?> homeClass, String strTitle, String strDescription, int nSmallIconResourceID)
		{
		android.app.PendingIntent launchIntent;
		Intent notificationIntent = new Intent(getApplicationContext(), homeClass);
		// This is set up to run when the user clicks on the notification in the status bar...
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK drops
		// any existing task, so the home activity starts fresh.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// A pending intent is required for the content intent field used in the notification object.
		launchIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		/*
		 * Set up the notification builder...
		 */
		mNotificationBuilder = new Notification.Builder(getApplicationContext()).setContentTitle(strTitle).setSmallIcon(nSmallIconResourceID) // small icon
				.setWhen(System.currentTimeMillis()).setContentIntent(launchIntent).setContentText(strDescription);

		// For API 21 and above, set category...
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
			mNotificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
			}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
			Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), nSmallIconResourceID);
			// Update the notification so the large icon is the same as the small icon...
			mNotificationBuilder.setLargeIcon(largeIcon);
			// Update the notification small icon...
			mNotificationBuilder.setSmallIcon(nSmallIconResourceID);
			}
		/*
		 * In order to display notifications for API 26 or above, a notification channel must be established.
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
			// A fixed ID means repeated calls refer to the same channel. For an existing channel,
			// the system keeps the user's settings.
			String strNotificationChannelID = "PowerFailureMonitorChannelId";
			String strNotificationChannelName = "PowerFailureMonitorChannelName";
			NotificationChannel notificationChannel;
			// Create the notification channel with default importance, without vibration, lights or sound...
			notificationChannel = new NotificationChannel(strNotificationChannelID, strNotificationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

			NotificationManager manager;
			manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			// Vibration, lights and sound must be set before createNotificationChannel, because
			// they cannot be changed once the channel exists.
			notificationChannel.enableVibration(false);
			notificationChannel.enableLights(false);
			notificationChannel.setSound(null, null);
			manager.createNotificationChannel(notificationChannel);
			// Attach the channel to the notification builder...
			mNotificationBuilder.setChannelId(strNotificationChannelID);
			}
		mNotification = mNotificationBuilder.build();
		// Notification ID 100 must stay nonzero. Posting another notification with ID 100 replaces
		// this foreground notification.
		startForeground(100, mNotification);
		}

	/**
	 * Get a string value from the shared preferences database, and return a default value if an empty string is found.
	 * 
	 * @param strKey
	 *            The unique key for the string in the database.
	 * @param strDefaultValue
	 *            The value to return if the string is empty.
	 * @return The string to return. Note that the default string is returned if the string in the database is set to an
	 *         empty value.
	 */
	public String safeGetString(String strKey, String strDefaultValue)
		{
		String strValue;
		// A missing key yields strDefaultValue. A key stored as "" also yields strDefaultValue,
		// via the check below.
		strValue = mSharedPreferences.getString(strKey, strDefaultValue);
		if (strValue.equals(""))
			{
			// Return the default value...
			strValue = strDefaultValue;
			}
		return strValue;
		}

	/**
	 * Get an integer stored as a string in the shared preferences database, and return a default value if a conversion
	 * error occurs.
	 * 
	 * @param strKey
	 *            The unique key for the string in the database.
	 * @param strDefaultValue
	 *            The value to use if the key is missing or its value can't be converted to an integer.
	 * @return The converted integer, the converted default value, or 0 if neither can be converted.
	 */
	public int safeGetInt(String strKey, String strDefaultValue)
		{
		String strValue;
		int nValue;
		// Examples: "12" gives 12; "abc" with a default of "5" gives 5; "abc" with a default of
		// "x" gives 0. Surrounding spaces such as " 12" fail to parse.
		strValue = mSharedPreferences.getString(strKey, strDefaultValue);

		// Try to convert the string to an integer, and if that doesn't work try to convert the
		// default value to an integer. If this also fails, return 0...
		try
			{
			nValue = Integer.valueOf(strValue);
			}
		catch (Exception e)
			{
			try
				{
				nValue = Integer.valueOf(strDefaultValue);
				}
			catch (Exception e2)
				{
				nValue = 0;
				}
			}

		return nValue;
		}
	}
