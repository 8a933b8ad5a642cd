/*
 * Tests the remote-setting module of a created WorkService: brightness through Settings.System,
 * the relay of Wi-Fi state broadcasts and the periodic scan started by listening, saved networks
 * through the shadow WifiManager, and locale updates caught by ShadowActivityManagerNative.
 * Scheduled work runs on the main looper, so tests advance it with idle and idleFor and read the
 * next scheduled time to see whether a scan is pending.
 */
package belrenor.classroom.systemservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowActivityManagerNative.class)
public class RemoteSettingModuleTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	private final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final ShadowWifiManager wifi = shadowOf(wifiManager);
	/**
	 * Kept so a test can destroy the service and end its listening.
	 */
	private ServiceController<WorkService> controller;
	private RemoteSettingModule module;

	@Before
	public void setUp() {
		controller = Robolectric.buildService(WorkService.class).create();
		module = controller.get().getRemoteSettingModule();
	}

	private WifiConfiguration network(String ssid) {
		for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
			// Configured SSIDs carry surrounding quotes, so the plain name is quoted before
			// comparing; null when no network matches.
			if (config.SSID.equals('"' + ssid + '"')) {
				return config;
			}
		}
		return null;
	}

	@Test
	public void brightnessIsStoredInManualModeAndOnlyTheModeInAutomaticMode() throws Exception {
		module.setBrightness(0, 128);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
				Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
		// Automatic mode is expected not to write the value 10, so brightness stays at the 128
		// stored in manual mode.
		module.setBrightness(1, 10);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
				Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(128, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
	}

	@Test
	public void wifiBroadcastsComeBackUnderTheWifiStatusActionWhileTheServiceRuns() {
		List<Integer> states = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1));
			}
		}, new IntentFilter(RemoteSettingModule.BROADCAST_WIFI_STATUS_CHANGE));
		Intent changed = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);

		app.sendBroadcast(changed.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		looper.idle();
		controller.destroy();
		// Sent after destroy, this broadcast must not be relayed, so the list holds only the state
		// from before.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		looper.idle();
		assertEquals(List.of(WifiManager.WIFI_STATE_ENABLED), states);
	}

	@Test
	public void scannerScansEveryTenSecondsUntilThreeFailuresInARowOrUntilListeningStops() {
		// After pending work runs, the next scan is due 10 seconds from now.
		looper.idle();
		assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 10_000), looper.getNextScheduledTaskTime());

		wifi.setStartScanSucceeds(false);
		// With scans failing, 20 seconds run two failed scans and a third is still scheduled; the
		// next 10 seconds run the third failure, after which nothing is scheduled (Duration.ZERO).
		looper.idleFor(Duration.ofSeconds(20));
		assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 10_000), looper.getNextScheduledTaskTime());
		looper.idleFor(Duration.ofSeconds(10));
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());

		wifi.setStartScanSucceeds(true);
		// Restarting schedules scans again, and stopping is expected to remove the pending one.
		module.startListenBroadcast();
		looper.idle();
		module.stopListenBroadcast();
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
	}

	@Test
	public void networksAreJoinedAddedForgottenAndEnabledBySavedId() {
		module.connectToWifi("class", "secret", RemoteSettingModule.SECURITY_PSK);
		WifiConfiguration joined = network("class");
		assertEquals("\"secret\"", joined.preSharedKey);
		// Joining is expected to enable the saved network with disableOthers true and to save the
		// configuration.
		assertEquals(joined.networkId, (int) wifi.getLastEnabledNetwork().first);
		assertTrue(wifi.getLastEnabledNetwork().second);
		assertTrue(wifi.wasConfigurationSaved());

		module.addNewNetwork("lab", "abcde", RemoteSettingModule.SECURITY_WEP);
		WifiConfiguration lab = network("lab");
		assertEquals("\"abcde\"", lab.wepKeys[0]);
		// Adding saves a network without enabling it, so the last enabled network is still the
		// joined one.
		assertEquals(joined.networkId, (int) wifi.getLastEnabledNetwork().first);
		module.connectToWifi("eap", "secret", RemoteSettingModule.SECURITY_EAP);
		assertNull(network("eap"));

		module.connectToWifiById(lab.networkId);
		assertEquals(lab.networkId, (int) wifi.getLastEnabledNetwork().first);
		module.forgetWifi(joined.networkId);
		assertNull(network("class"));
	}

	@Test
	public void hexKeysAreKeptRawOtherTextIsQuotedAndAnEmptyPasswordSetsNoKey() {
		// 64 hex digits in mixed case are expected raw as the PSK and 10 hex digits raw as the WEP
		// key, whereas "secret" and "abcde" above came back quoted.
		String hex64 = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789ABCDEF";
		module.addNewNetwork("psk", hex64, RemoteSettingModule.SECURITY_PSK);
		module.addNewNetwork("wep", "0123456789", RemoteSettingModule.SECURITY_WEP);
		module.addNewNetwork("open", "", RemoteSettingModule.SECURITY_PSK);

		assertEquals(hex64, network("psk").preSharedKey);
		assertEquals("0123456789", network("wep").wepKeys[0]);
		assertNull(network("open").preSharedKey);
	}

	@Test
	public void updateLocaleHandsTheActivityManagerTheLocaleAskedFor() {
		// Arguments run country, language, variant, as the expected Locale("fr", "FR", "") shows.
		module.updateLocale("FR", "fr", "");

		assertEquals(new Locale("fr", "FR", ""), ShadowActivityManagerNative.persisted.locale);
		assertTrue(ShadowActivityManagerNative.persisted.userSetLocale);
	}
}
