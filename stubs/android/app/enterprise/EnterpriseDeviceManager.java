/*
 * Stand-in for the device vendor's enterprise policy service, which is part of the device and is
 * not rebuilt here. On a device getSystemService("enterprise_policy") gives the real one; under
 * Robolectric the tests register this one. Only the members that the app calls are here.
 */
package android.app.enterprise;

import android.content.Context;

public class EnterpriseDeviceManager {
	private final ApplicationPolicy mApplicationPolicy;

	public EnterpriseDeviceManager(Context context) {
		mApplicationPolicy = new ApplicationPolicy(context);
	}

	public ApplicationPolicy getApplicationPolicy() {
		return mApplicationPolicy;
	}
}
