/*
 * Stand-in for the device vendor's enterprise application policy (see EnterpriseDeviceManager).
 * An install parses the archive and records its package name; an uninstall forgets a recorded
 * name. Nothing reaches the system's package manager.
 */
package android.app.enterprise;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.HashSet;
import java.util.Set;

public class ApplicationPolicy {
	private final Context mContext;
	private final Set<String> mInstalled = new HashSet<String>();

	ApplicationPolicy(Context context) {
		mContext = context;
	}

	public boolean installApplication(String apkFilePath, boolean installOnSDCard) {
		PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(apkFilePath, 0);
		if (info == null) {
			return false;
		}
		mInstalled.add(info.packageName);
		return true;
	}

	public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
		return mInstalled.remove(packageName);
	}
}
