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
  public CharSequence onDisableRequested(Context context, Intent intent)
  {
    Log.w(TAG,"onDisableRequested:" + context +" Intent:"+intent);
    return super.onDisableRequested(context, intent);
  }

  public void onDisabled(Context context, Intent intent)
  {
    super.onDisabled(context, intent);
  }

  public void onEnabled(Context context, Intent intent)
  {
    super.onEnabled(context, intent);
  }

  public void onPasswordChanged(Context context, Intent intent)
  {
    super.onPasswordChanged(context, intent);
  }

  public void onPasswordFailed(Context context, Intent intent)
  {
    super.onPasswordFailed(context, intent);
  }

  public void onPasswordSucceeded(Context context, Intent intent)
  {
    super.onPasswordSucceeded(context, intent);
  }
}
