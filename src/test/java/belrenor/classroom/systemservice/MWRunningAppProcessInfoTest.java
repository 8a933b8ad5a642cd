/*
 * Checks that a process record converted by AMInfoList2MWInfoList keeps every field, by writing
 * the copy to a Parcel and reading it back through CREATOR, so a field dropped in either the copy
 * or the parcel code fails an assertion.
 */
package belrenor.classroom.systemservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MWRunningAppProcessInfoTest {

	@Test
	public void processRecordIsCopiedAndComesBackWholeThroughAParcel() {
		// Each field gets a distinct non-default value, so a dropped or swapped field cannot match
		// by chance.
		RunningAppProcessInfo info = new RunningAppProcessInfo("com.game", 42, new String[] {"com.game"});
		info.uid = 10042;
		info.importance = RunningAppProcessInfo.IMPORTANCE_VISIBLE;
		info.importanceReasonCode = RunningAppProcessInfo.REASON_SERVICE_IN_USE;
		info.importanceReasonComponent = new ComponentName("com.game", "com.game.Music");
		info.importanceReasonPid = 7;
		info.lastTrimLevel = 20;
		info.lru = 3;

		MWRunningAppProcessInfo copy = MWRunningAppProcessInfo.AMInfoList2MWInfoList(Collections.singletonList(info)).get(0);
		Parcel parcel = Parcel.obtain();
		copy.writeToParcel(parcel, 0);
		// Rewinding makes createFromParcel read from where writing began rather than from the end
		// of the data.
		parcel.setDataPosition(0);
		MWRunningAppProcessInfo back = MWRunningAppProcessInfo.CREATOR.createFromParcel(parcel);

		assertEquals("com.game", back.processName);
		assertEquals(42, back.pid);
		assertEquals(10042, back.uid);
		assertArrayEquals(info.pkgList, back.pkgList);
		assertEquals(info.importance, back.importance);
		assertEquals(info.importanceReasonCode, back.importanceReasonCode);
		assertEquals(info.importanceReasonComponent, back.importanceReasonComponent);
		assertEquals(7, back.importanceReasonPid);
		assertEquals(20, back.lastTrimLevel);
		assertEquals(3, back.lru);
		// A null list is expected to convert to null.
		assertNull(MWRunningAppProcessInfo.AMInfoList2MWInfoList(null));
	}
}
