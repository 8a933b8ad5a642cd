/*
 * Checks that the manifest registers SampleAdmin for the device-admin-enabled action and that its
 * policy meta-data parses with force-lock and wipe-data among its policies.
 */
package belrenor.classroom.systemservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SampleAdminTest {

	@Test
	public void sampleAdminIsRegisteredAsADeviceAdminWhosePoliciesLoad() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName());
		// GET_META_DATA is needed for DeviceAdminInfo to find the policy file; with no matching
		// receiver, get(0) throws.
		ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA).get(0);

		assertEquals(SampleAdmin.class.getName(), receiver.activityInfo.name);
		// The constructor reads the meta-data and throws if it is missing or malformed, which
		// fails the test.
		DeviceAdminInfo info = new DeviceAdminInfo(app, receiver);
		assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
		assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_WIPE_DATA));
	}
}
