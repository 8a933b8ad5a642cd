/*
 * Checks that creating WorkService builds all three modules, that the binder a caller gets returns
 * the very same service, and that Wi-Fi state listening starts in onCreate and ends in onDestroy.
 */
package belrenor.classroom.systemservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WorkServiceTest {

	@Test
	public void startsHandsItsModulesToABoundCallerAndStops() {
		Application app = RuntimeEnvironment.getApplication();
		Intent wifiChanged = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
		ServiceController<WorkService> controller = Robolectric.buildService(WorkService.class).create();
		WorkService service = ((WorkService.LocalBinder) controller.get().onBind(new Intent())).getService();

		assertSame(controller.get(), service);
		assertNotNull(service.getAppControlModule());
		assertNotNull(service.getPackageInstallerModule());
		assertNotNull(service.getRemoteSettingModule());
		// Exactly one receiver for the Wi-Fi state action after create and none after destroy
		// shows the listener is registered once and removed on stop.
		assertEquals(1, shadowOf(app).getReceiversForIntent(wifiChanged).size());
		controller.destroy();
		assertEquals(0, shadowOf(app).getReceiversForIntent(wifiChanged).size());
	}
}
