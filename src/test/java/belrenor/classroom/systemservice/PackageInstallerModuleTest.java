/*
 * Tests silent install and uninstall through PackageInstallerModule, with the stub
 * EnterpriseDeviceManager registered as the enterprise policy service. Each outcome is read as the
 * action of the last broadcast sent. The stub records a package only when its archive parses, so a
 * real archive of this app is installed before it can be uninstalled.
 */
package belrenor.classroom.systemservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackageInstallerModuleTest {
	/** The resource archive that the build packages: a real archive of this app's package. */
	private static final String ARCHIVE = "target/resources.ap_";
	private static final String PACKAGE = "belrenor.classroom.systemservice";

	private final Application app = RuntimeEnvironment.getApplication();
	private PackageInstallerModule module;

	/**
	 * The policy service is registered on the base context before the service is created, so it is
	 * in place from the module's construction on.
	 */
	@Before
	public void setUp() {
		((ShadowContextImpl) Shadow.extract(app.getBaseContext()))
				.setSystemService("enterprise_policy", new EnterpriseDeviceManager(app));
		module = Robolectric.buildService(WorkService.class).create().get().getPackageInstallerModule();
	}

	private String lastAction() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void installBroadcastsItsOutcomeAndStartsThePackagesLauncherActivity() {
		ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// A MAIN/LAUNCHER filter on Main gives the package manager a launcher activity to find for
		// the installed package.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

		module.installApkSlient(ARCHIVE, true);
		assertEquals(PackageInstallerModule.BROADCAST_REMOTE_INSTALL_SUCCESS, lastAction());
		Intent started = shadowOf(app).getNextStartedActivity();
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY;
		assertEquals(main, started.getComponent());
		// Masking checks that both flags are set while allowing any others.
		assertEquals(flags, started.getFlags() & flags);

		// The stub cannot parse a missing file, so the install fails and the failure action is
		// expected.
		module.installApkSlient("target/missing.apk", false);
		assertEquals(PackageInstallerModule.BROADCAST_REMOTE_INSTALL_FAILED, lastAction());
	}

	@Test
	public void uninstallBroadcastsSuccessForAnInstalledPackageAndFailureForAnUnknownOne() {
		// Installing without the launch flag records the package so the uninstall below has
		// something to remove.
		module.installApkSlient(ARCHIVE, false);

		module.unInstallApkSlient(PACKAGE);
		assertEquals(PackageInstallerModule.BROADCAST_REMOTE_UNINSTALL_SUCCESS, lastAction());
		module.unInstallApkSlient("com.unknown");
		assertEquals(PackageInstallerModule.BROADCAST_REMOTE_UNINSTALL_FAILED, lastAction());
	}
}
