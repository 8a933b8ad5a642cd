/*
 * Replaces ActivityManagerNative.getDefault under Robolectric with a dynamic proxy whose handler
 * stores the installed controller and the persisted configuration in static fields that tests read
 * and reset.
 */
package belrenor.classroom.systemservice;

import android.app.ActivityManagerNative;
import android.app.IActivityController;
import android.app.IActivityManager;
import android.content.res.Configuration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

/** The system's activity manager as the modules see it: it keeps the controller and the configuration it is handed. */
@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class ShadowActivityManagerNative {
	static IActivityController controller;
	static Configuration persisted;

	private static final IActivityManager AM = (IActivityManager) Proxy.newProxyInstance(
			IActivityManager.class.getClassLoader(), new Class<?>[] {IActivityManager.class},
			(proxy, method, args) -> {
				// Other methods return null, which suits void and object results; a method with a
				// primitive result would throw NullPointerException on unboxing.
				switch (method.getName()) {
					case "setActivityController": controller = (IActivityController) args[0]; break;
					case "getConfiguration": return new Configuration();
					case "updatePersistentConfiguration": persisted = (Configuration) args[0]; break;
				}
				return null;
			});

	@Implementation
	protected static IActivityManager getDefault() {
		return AM;
	}
}
