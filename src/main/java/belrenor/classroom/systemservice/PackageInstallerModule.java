/*
 * Installs or removes application packages without prompting the user, through the enterprise
 * ApplicationPolicy obtained from the owning WorkService, and reports each outcome by sending one
 * of four action broadcasts that carry no extras. Installing reads the archive's package name
 * first, so the app's launcher activity can optionally be opened afterwards. Each call fetches the
 * policy again. Only the last archive's ApplicationInfo and the run-after-install flag are kept
 * between calls, and every install of an archive that parses overwrites both.
 */
package belrenor.classroom.systemservice;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

@SuppressWarnings("deprecation")
public class PackageInstallerModule {

    private static final String TAG = "PackInstallerModule";

    /**
     * Receivers tell the outcome only by the action string, since the intents sent with these
     * actions carry no data.
     */
    public static final String BROADCAST_REMOTE_INSTALL_SUCCESS = "belrenor.classroom.remoteinstall.successed";
    public static final String BROADCAST_REMOTE_INSTALL_FAILED = "belrenor.classroom.remoteinstall.failed";
    public static final String BROADCAST_REMOTE_UNINSTALL_SUCCESS = "belrenor.classroom.remoteuninstall.successed";
    public static final String BROADCAST_REMOTE_UNINSTALL_FAILED = "belrenor.classroom.remoteuninstall.failed";

	static final int FAILED = 0;
	static final int SUCCEEDED = 1;
	/**
	 * Set from the archive parsed by the latest installApkSlient call and replaced on the next
	 * one.
	 */
	private ApplicationInfo mAppInfo;

	private WorkService mService;

	private final int INSTALL_COMPLETE = 1;
	private boolean m_bRunAfterInstall;



	public PackageInstallerModule(WorkService service) {
		mService = service;
	}




	/**
	 * Parses the archive at path for its package name, installs it through the policy, and
	 * broadcasts success or failure based on the boolean result; an archive that does not parse
	 * or a SecurityException broadcasts failure.
	 */
	public void installApkSlient(String path, boolean bRunAfterInstall) {
        Log.i(TAG, "path=" + path);

		m_bRunAfterInstall = bRunAfterInstall;
         // Reads the package metadata from the archive file without installing it, so the package
         // name is known before the install runs.
         PackageInfo info = mService.getPackageManager().getPackageArchiveInfo(path,
                 PackageManager.GET_ACTIVITIES);
         if (info == null) {
             Intent intent = new Intent(BROADCAST_REMOTE_INSTALL_FAILED);
             mService.sendBroadcast(intent);
             return;
         }
        mAppInfo = info.applicationInfo;
        String packageName = mAppInfo.packageName;
        Log.i(TAG, "====install packageName ="+packageName);
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mService. getSystemService("enterprise_policy");
        ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();
		try {
			boolean result = applicationPolicy.installApplication(path, false);
			if (true == result) {
				Log.d(TAG, "Installing an application package has been successful!");
				Intent intent = new Intent(BROADCAST_REMOTE_INSTALL_SUCCESS);
				mService.sendBroadcast(intent);
			} else {
				Log.w(TAG, "Installing an application package has failed.");
				Intent intent = new Intent(BROADCAST_REMOTE_INSTALL_FAILED);
				mService.sendBroadcast(intent);
			}
		} catch (SecurityException e) {
			Log.w(TAG, "SecurityException: " + e);
			Intent intent = new Intent(BROADCAST_REMOTE_INSTALL_FAILED);
			mService.sendBroadcast(intent);
		}
		// The launch is tried whenever the flag is set, whatever the install result; if the
		// package is not present, no launch intent is found and nothing starts.
		if (bRunAfterInstall) {
			LaunchPackage(packageName);
		}
	}


	/**
	 * Removes the package through the policy and broadcasts the uninstall success or failure
	 * action; a SecurityException is logged and broadcast as failure.
	 */
	public void unInstallApkSlient(String packageName) {
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mService. getSystemService("enterprise_policy");
        ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();
		try {
			boolean result = applicationPolicy.uninstallApplication(packageName, false);
			if (true == result) {
				Log.d("jdoe","Uninstallation of an application package has been successful!");
				Intent intent = new Intent(BROADCAST_REMOTE_UNINSTALL_SUCCESS);
				mService.sendBroadcast(intent);
			} else {
				Log.w("jdoe","Uninstallation of an application package has failed.");
				Intent intent = new Intent(BROADCAST_REMOTE_UNINSTALL_FAILED);
				mService.sendBroadcast(intent);
			}
		} catch (SecurityException e) {
			Log.w("jdoe","SecurityException: " + e);
			Intent intent = new Intent(BROADCAST_REMOTE_UNINSTALL_FAILED);
			mService.sendBroadcast(intent);
		}
	}


	/**
	 * Opens the package's main launcher activity; a null or empty name, or a package with no
	 * launchable activity, returns without doing anything.
	 */
	private void LaunchPackage(String packageName) {
	      if (packageName == null || packageName.isEmpty()) {
	      return;
	      }
	      Intent intent = mService.getPackageManager().getLaunchIntentForPackage(packageName);
	      if (intent != null) {
	          // NEW_TASK is needed because the activity is started from a Service context rather
	          // than an Activity; NO_HISTORY keeps it out of the back stack once the user leaves
	          // it.
	          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	          intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	          mService.startActivity(intent);
	      }
	      return;
	    }

}
