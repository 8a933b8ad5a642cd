/*
 * Holds the owning service, a PackageManager and reflective handles to a usage-stats class,
 * service object and method; nothing shown here sets or reads them.
 */
package belrenor.classroom.systemservice;

import android.content.pm.PackageManager;

import java.lang.reflect.Method;

public class PkgUsageStatsModule {
    private static final String TAG = "PkgUsageStatsModule";
    private WorkService mService;
    private PackageManager mPm;
    private Class<?> c_PkgUsageStats;
    private Object mUsageStatsService;
    private Method fn_getAllPkgUsageStats;
}
