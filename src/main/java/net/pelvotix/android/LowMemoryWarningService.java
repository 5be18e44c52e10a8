package net.pelvotix.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

/**
 * Bound service that forwards the system's low-memory and trim-memory callbacks to the Unity
 * object "AndroidMemoryMonitor".
 */
public class LowMemoryWarningService extends Service {
	private static final String TAG = LowMemoryWarningService.class.getSimpleName();

	/**
	 * Set only by start(). Until then isLowRamDevice returns 2.
	 */
	private static Activity currentActivity;
	/** Receives messages from the activity.*/
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Binds this service to the given activity and remembers the activity.
	 * @param activity The activity to bind the service to.
	 */
	public static void start(Activity activity) {
		Intent myIntent = new Intent(activity, LowMemoryWarningService.class);
		// BIND_AUTO_CREATE creates the service if it is not already running, so binding alone
		// starts it. The application binds it, so no finished activity holds the connection.
		activity.getApplicationContext().bindService(myIntent, mServerConn, BIND_AUTO_CREATE);
		currentActivity = activity;
	}

	/** 
	 * Inspects the current android configuration and returns wether a device is
	 * flagged a lowRamDevice.
	 * @return 0 if false, 1 if true, 2 if it cannot be determined (e.g. Android version < API19)
	 */
	public static int isLowRamDevice() {
		// 2 means "undetermined" and is the value returned on every early-exit path.
		int retVal = 2;
		Activity activity = LowMemoryWarningService.currentActivity;
		if (activity == null) {
			Log.e(TAG, "LowMemoryWarningService.start needs to be called. returning " + retVal);
			return retVal;
		}
		
		Context context = activity.getApplicationContext();
		if (context == null) {
			Log.e(TAG, "Unable to find context of current Activity. returning " + retVal);
			return retVal;
		}
		
		ActivityManager am;
		try
		{
			am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		}
		catch (ClassCastException ex)
		{
			Log.e(TAG, "Unable to get the ActivityManager from the context. returning " + retVal, ex);
			return retVal;
		}
		
		if (am == null)
		{
			Log.e(TAG, "Unable to get the ActivityManager from the context. returning " + retVal);
		}
		
		try {
			// Looked up by reflection so the code still runs below API 19, where the method does
			// not exist. The resulting exception is caught below and yields 2.
			Method methodIsLowRamDevice = am.getClass().getDeclaredMethod("isLowRamDevice");
			Object retObject = methodIsLowRamDevice.invoke(am);
	
			if (((Boolean)retObject).booleanValue()) {
				retVal = 1;
			}
			else {
				retVal = 0;
			}
		}
		catch (Throwable t) {
			Log.e(TAG, "Failed to call isLowRamDevice. (Probably not declared, as it requires API-Level 19) " + retVal, t);
			retVal = 2;
		}
		
		return retVal;
	}
    
	/** If bound to a component get the Messenger to be used with sendMessage.*/
	@Override
	public IBinder onBind(Intent arg) {
		return mMessenger.getBinder();
	}
	
	/** Receives messages from clients. */
	static class IncomingHandler extends Handler {
		@Override 
		public void handleMessage(Message msg) {
			// There are no cases, so every incoming message is logged as unexpected.
			switch(msg.what) {
			default:
				Log.w(TAG, "Recieved a msg, but did not expect one: " + msg.what);
			}
		}
	}
	
	/** Sends a message to the Unity game object to inform the game of the warning.*/
	@Override 
	public void onLowMemory() {
		Log.w(TAG, "App is about to die. Sending warning to Unity");
		UnityPlayer.UnitySendMessage("AndroidMemoryMonitor", "OnLowMemory", "");
	}
	
	/** Sends a message to the Unity game object to inform the game of the warning.*/
	@Override
    public void onTrimMemory(int level) {
    	Log.v(TAG, "Sending memory event to unity: " + level);
        // UnitySendMessage accepts only a string argument, so the trim level is sent in decimal
        // text form. For example, 15 becomes "15".
        UnityPlayer.UnitySendMessage("AndroidMemoryMonitor", "OnTrimMemory", level + "");
    }
	
	/** Called the second the service starts.*/
	@Override public void onCreate() {
		Log.v(TAG, " created. Will monitor memory now.");
	}
	
	/** Called when the service destroyed. */
	@Override public void onDestroy() {
		Log.v(TAG, " destroyed.");
	}

	/* Service connection */
	protected static ServiceConnection mServerConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.d(TAG, LowMemoryWarningService.class.getSimpleName() + " started.");
		}

		@Override 
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, LowMemoryWarningService.class.getSimpleName() + " stopped.");
		}
	};
}
