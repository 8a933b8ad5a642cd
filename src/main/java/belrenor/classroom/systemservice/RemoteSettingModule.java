/*
 * Applies remote settings for WorkService. It writes screen brightness and brightness mode into
 * system settings, and re-sends broadcasts it receives under a Wi-Fi status action. It can also
 * build Wi-Fi configurations from an SSID, a password and a security type. A Handler-based Scanner
 * repeats a scan step every ten seconds and stops after three failed attempts in a row. The
 * constructor fixes the brightness range and, on API level 16, gets a WifiManager channel by
 * reflection.
 */
package belrenor.classroom.systemservice;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class RemoteSettingModule {

	/**
	 * Drives the scan loop with message code 0 only. It is created with no Looper argument, so it
	 * runs on the Looper of the thread that constructs the module.
	 */
	private class Scanner extends Handler {
		private int mRetry = 0;

		/**
		 * Adds a message only when none is pending, so repeated calls never start a second copy of
		 * the loop.
		 */
		void resume() {
			if (!hasMessages(0)) {
				sendEmptyMessage(0);
			}
		}

		/**
		 * Drops any pending delayed message and runs a step at once, which restarts the ten-second
		 * interval.
		 */
		void forceScan() {
			removeMessages(0);
			sendEmptyMessage(0);
		}

		/**
		 * Resets the retry count, so the next resume gets the full three attempts.
		 */
		void pause() {
			mRetry = 0;
			removeMessages(0);
		}

		/* One scan step: asks the WifiManager to scan and tells whether the request was taken. */
		public boolean HookstartScan() {
			return mWifiManager.startScan();
		}
		

		@Override
		public void handleMessage(Message message) {

			// Trace with a step that always fails: the first message sets mRetry to 1 and
			// reschedules, the second sets it to 2 and reschedules, and the third reaches 3,
			// resets it and returns without rescheduling. The loop ends about 20 seconds after it
			// starts. A successful step clears the count and keeps the loop going.
			if (HookstartScan()) {
				mRetry = 0;
			} else if (++mRetry >= 3) {
				mRetry = 0;
				return;
			}
			sendEmptyMessageDelayed(0, WIFI_RESCAN_INTERVAL_MS);
		}
	}

    private static final int WIFI_RESCAN_INTERVAL_MS = 10 * 1000;

	private WorkService mService;

	private WifiManager mWifiManager;
	private PowerManager mPowerManager;
	private final Scanner mScanner;

	private final IntentFilter mFilter;
	private final BroadcastReceiver mReceiver;
   public static final String BROADCAST_WIFI_STATUS_CHANGE = "belrenor.classroom.teacher.wifistatechanged";
   
   /**
    * Holds whatever the reflective initialize call returns on API level 16; it stays null on other
    * levels or when the reflection throws.
    */
   private Object mWifiManagerChannelFor41;
   
	public RemoteSettingModule(WorkService service) {
		mService = service;
		mPowerManager = (PowerManager) mService
				.getSystemService(Context.POWER_SERVICE);

		mWifiManager = (WifiManager) mService.getSystemService(Context.WIFI_SERVICE);
		
        // Both branches set 0 to 255, so setBrightness maps into the same range on every API
        // level.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) { 
            mScreenBrightnessMinimum = 0;
            mScreenBrightnessMaximum = 255;
        } else {
            mScreenBrightnessMinimum = 0;
            mScreenBrightnessMaximum = 255;
        }

        // Looks up initialize(Context, Looper, ChannelListener) and calls it with the main Looper
        // and a null listener. Exceptions and Errors are only printed, so construction always goes
        // on.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Method fn_initialize =  WifiManager.class.getMethod("initialize", 
                            new Class<?>[]{ Context.class, Looper.class, 
                            Class.forName("android.net.wifi.WifiManager$ChannelListener") });

                if (fn_initialize != null) {
                      mWifiManagerChannelFor41 = fn_initialize.invoke(mWifiManager, 
                               mService, mService.getMainLooper(), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }

		mFilter = new IntentFilter();
		mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

		// Reuses the received intent and rewrites only its action, so any extras from the original
		// broadcast reach listeners of the Wi-Fi status action unchanged.
		mReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				intent.setAction(BROADCAST_WIFI_STATUS_CHANGE);
				RemoteSettingModule.this.mService.sendBroadcast(intent);
			}};
			
			mScanner = new Scanner();
	}
	
	/**
	 * Pair each call with exactly one stopListenBroadcast. Unregistering a receiver that is not
	 * registered throws IllegalArgumentException.
	 */
	public void startListenBroadcast() {
		Log.d("WorkService", "startListenBroadcast:");
		mService.registerReceiver(mReceiver, mFilter);
		mScanner.resume();
	}
	
	public void stopListenBroadcast() {
		Log.d("WorkService", "stopListenBroadcast:");
		mScanner.pause();
		mService.unregisterReceiver(mReceiver);
	}

    private final int mScreenBrightnessMinimum;
    private final int mScreenBrightnessMaximum;

    public int getMinimumScreenBrightnessSetting () {
        return mScreenBrightnessMinimum;
    }

    public int getMaximumScreenBrightnessSetting () {
        return mScreenBrightnessMaximum;
    }

    private static final int SEEK_BAR_RANGE = 255;
    /**
     * A mode of 1 selects automatic brightness; any other value selects manual mode and stores a
     * level. Example: a seek bar value of 128 gives 255 * 128 / 255 + 0 = 128. Multiplying before
     * dividing keeps integer precision, so the seek bar value is expected in 0 to 255.
     */
    public void setBrightness(int bAutomaticMode, int brightnessInSeekBar) {
        
        int automatic = (bAutomaticMode == 1 ? 
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(mService.getContentResolver(),
            Settings.System.SCREEN_BRIGHTNESS_MODE, 
            automatic);

        // In automatic mode the stored manual level is left as it was.
        if (bAutomaticMode != 1) {
            int brightnessOffset = mScreenBrightnessMaximum - mScreenBrightnessMinimum;
            int brightness = brightnessOffset * brightnessInSeekBar / SEEK_BAR_RANGE + mScreenBrightnessMinimum;		
            Settings.System.putInt(mService.getContentResolver(),
            		Settings.System.SCREEN_BRIGHTNESS, 
            		brightness); 
        }
    }
    
    /**
     * Hands the activity manager its configuration with the new locale, so the device's language
     * changes.
     */
    public void updateLocale(String country, String language, String variant) {
        try {
            IActivityManager am = ActivityManagerNative.getDefault();
            Configuration config = am.getConfiguration();
            config.locale = new Locale(language, country, variant);
            config.userSetLocale = true;
            am.updatePersistentConfiguration(config);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Double quotes mark the SSID or key as plain text rather than hex digits.
     */
    private String convertToQuotedString(String string) {
        return "\"" + string + "\"";
    }
    
    static final int SECURITY_NONE = 0;
    static final int SECURITY_WEP = 1;
    static final int SECURITY_PSK = 2;
    static final int SECURITY_EAP = 3;
    
    /**
     * Builds an unsaved configuration for the chosen security type and returns null when authSel
     * is not one of the three supported values.
     */
    private WifiConfiguration getWifiConfig(boolean notBroadcast, String ssidTxt, String passwordTxt, int authSel) {
        
        WifiConfiguration config = new WifiConfiguration();

        config.SSID = convertToQuotedString(ssidTxt);
        
        if (notBroadcast)
            config.hiddenSSID = true;

        switch (authSel) {
    		case SECURITY_NONE:
    		    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
    
    		case SECURITY_WEP:
    		    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                // An empty password leaves the key unset. A hex key of 10, 26 or 58 digits is
                // stored raw, and any other text is stored quoted: "abcde" becomes "\"abcde\"".
                if (passwordTxt.length() != 0) {
                    int length = passwordTxt.length();
                    // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
                    if ((length == 10 || length == 26 || length == 58) &&
                            passwordTxt.matches("[0-9A-Fa-f]*")) {
                        config.wepKeys[0] = passwordTxt;
                    } else {
                        config.wepKeys[0] = '"' + passwordTxt + '"';
                    }
                }
                break;
    
    		case SECURITY_PSK:
    		    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                if (passwordTxt.length() != 0) {
                    // Exactly 64 hex digits are treated as a raw pre-shared key; anything else is
                    // quoted as a passphrase.
                    if (passwordTxt.matches("[0-9A-Fa-f]{64}")) {
                        config.preSharedKey = passwordTxt;
                    } else {
                        config.preSharedKey = '"' + passwordTxt + '"';
                    }
                }
                break;
    
    		default:
    			// Callers must check for null before using the result.
    			config = null;
    	}
        return config;
    }
   
	/**
	 * Adds and saves the network, then joins it with the other networks disabled.
	 */
	public void connectToWifi(String ssid, String password, int authSel) {
		int netId = saveNetwork(ssid, password, authSel);
		if (netId != -1) {
			connectToWifiById(netId);
		}
	}
	
	public void addNewNetwork(String ssid, String password, int authSel) {
		saveNetwork(ssid, password, authSel);
	}

	/**
	 * Returns the new network's id, or -1 when no configuration is built or the add fails.
	 */
	private int saveNetwork(String ssid, String password, int authSel) {
		WifiConfiguration config = getWifiConfig(false, ssid, password, authSel);
		if (config == null) {
			return -1;
		}
		int netId = mWifiManager.addNetwork(config);
		mWifiManager.saveConfiguration();
		return netId;
	}
	
	public void forgetWifi(int netId) {
		mWifiManager.removeNetwork(netId);
		mWifiManager.saveConfiguration();
	}
	
	public void connectToWifiById(int netId) {
		mWifiManager.enableNetwork(netId, true);
	}
}
