/*
 * Device-admin receiver whose callbacks all defer to the DeviceAdminReceiver defaults. Only a
 * disable request is logged before deferring, with its context and intent.
 */
package belrenor.classroom.systemservice;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SampleAdmin extends DeviceAdminReceiver
{
  static final String TAG = "SampleAdmin";

  private DevicePolicyManager devicePolicyManager;

  /**
   * Returns the base class's result unchanged, so no custom warning text is shown to the user when
   * admin rights are being disabled.
   */
  public CharSequence onDisableRequested(Context paramContext, Intent paramIntent)
  {
    Log.w(TAG,"onDisableRequested:" + paramContext +" Intent:"+paramIntent);
    return super.onDisableRequested(paramContext, paramIntent);
  }

  public void onDisabled(Context paramContext, Intent paramIntent)
  {
    super.onDisabled(paramContext, paramIntent);
  }

  public void onEnabled(Context paramContext, Intent paramIntent)
  {
    super.onEnabled(paramContext, paramIntent);
  }

  public void onPasswordChanged(Context paramContext, Intent paramIntent)
  {
    super.onPasswordChanged(paramContext, paramIntent);
  }

  public void onPasswordFailed(Context paramContext, Intent paramIntent)
  {
    super.onPasswordFailed(paramContext, paramIntent);
  }

  public void onPasswordSucceeded(Context paramContext, Intent paramIntent)
  {
    super.onPasswordSucceeded(paramContext, paramIntent);
  }
}
