/*
 * Wraps the platform's running-process record in a subclass that can be rebuilt from a Parcel. A
 * process record, or a list of them in order, is turned into this type by copying each field, and
 * CREATOR reads one back through the private parcel constructor.
 */
package belrenor.classroom.systemservice;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前正在运行进程信息
 */
public class MWRunningAppProcessInfo extends ActivityManager.RunningAppProcessInfo {
    public MWRunningAppProcessInfo() {
        super();
    }

    /**
     * Relies on the inherited readFromParcel to fill every field; only CREATOR calls this.
     */
    private MWRunningAppProcessInfo(Parcel in) {
        readFromParcel(in);
    }
    
    @SuppressLint("NewApi")
    public static MWRunningAppProcessInfo AMInfo2MWInfo (ActivityManager.RunningAppProcessInfo info) {
        MWRunningAppProcessInfo mwInfo = new MWRunningAppProcessInfo();
        mwInfo.importance = info.importance;
        mwInfo.importanceReasonCode = info.importanceReasonCode;
        mwInfo.importanceReasonComponent = info.importanceReasonComponent;
        mwInfo.importanceReasonPid = info.importanceReasonPid;
        // lastTrimLevel is copied only on API 16 and later; below that it keeps the no-argument
        // constructor's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mwInfo.lastTrimLevel = info.lastTrimLevel;
        }
        mwInfo.lru = info.lru;
        mwInfo.pid = info.pid;
        // The pkgList array is shared by reference, so both objects see later changes to its
        // elements.
        mwInfo.pkgList = info.pkgList;
        mwInfo.processName = info.processName;
        mwInfo.uid = info.uid;
        return mwInfo;
    }
    
    public static List<MWRunningAppProcessInfo> AMInfoList2MWInfoList (List<ActivityManager.RunningAppProcessInfo> list) {
        List<MWRunningAppProcessInfo> res;
        // Null input returns null, while an empty list returns a new empty list.
        if (list == null) {
            res = null;
        } else {
            res = new ArrayList<MWRunningAppProcessInfo> ();
            for (ActivityManager.RunningAppProcessInfo info : list) {
                res.add(AMInfo2MWInfo(info));
            }
        }
        
        return res;
    }
    
    public static final Parcelable.Creator<MWRunningAppProcessInfo> CREATOR = new Creator<MWRunningAppProcessInfo>() {
		public MWRunningAppProcessInfo createFromParcel(Parcel source) {
			return new MWRunningAppProcessInfo(source);
		}
		
		public MWRunningAppProcessInfo[] newArray(int size) {
			return new MWRunningAppProcessInfo[size];
		}
	};

}
