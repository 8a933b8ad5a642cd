/*
 * The service that holds the modules. onCreate makes the app-control, package-installer and
 * remote-setting modules with this service and starts the Wi-Fi broadcast listening; onDestroy
 * stops it. A bound caller gets the running service through LocalBinder and takes the modules
 * from it.
 */
package belrenor.classroom.systemservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class WorkService extends Service {

	public class LocalBinder extends Binder {
		public WorkService getService() {
			return WorkService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private AppControlModule mAppControlModule;
	private PackageInstallerModule mPackageInstallerModule;
	private RemoteSettingModule mRemoteSettingModule;

	@Override
	public void onCreate() {
		super.onCreate();
		mAppControlModule = new AppControlModule(this);
		mPackageInstallerModule = new PackageInstallerModule(this);
		mRemoteSettingModule = new RemoteSettingModule(this);
		mRemoteSettingModule.startListenBroadcast();
	}

	@Override
	public void onDestroy() {
		mRemoteSettingModule.stopListenBroadcast();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public AppControlModule getAppControlModule() {
		return mAppControlModule;
	}

	public PackageInstallerModule getPackageInstallerModule() {
		return mPackageInstallerModule;
	}

	public RemoteSettingModule getRemoteSettingModule() {
		return mRemoteSettingModule;
	}
}
