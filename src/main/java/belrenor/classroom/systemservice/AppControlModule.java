/*
 * Decides whether an activity may start or resume by checking its package name against rule tables
 * parsed from binary data, and announces each refusal as a broadcast. Two independent sets of
 * state exist, local and global, each with its own rule, exclude list, enable flag, lock and
 * controller. The setters parse a rule completely and then swap it in under its lock; the
 * controllers read it under that same lock. The activity manager holds one controller at a time,
 * so the local controller wins whenever local control is on, and the global one is installed only
 * while local control is off.
 */
package belrenor.classroom.systemservice;

import android.app.ActivityManagerNative;
import android.app.IActivityController;
import android.app.IActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AppControlModule {
	private WorkService mService;
	/**
	 * Fetched once in the constructor and used only to install or clear the activity controller.
	 */
	private final IActivityManager mAm;
	private final IActivityController mAc;
	private final IActivityController mGlobalAc;
	private final DevicePolicyManager mDpm;

	public AppControlModule(WorkService service) {
		mService = service;
		mAm = ActivityManagerNative.getDefault();
		mAc = new MyActivityController();
		mGlobalAc = new MyGlobalActivityController();
		mDpm = (DevicePolicyManager) service.getBaseContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	/**
	 * Null data clears the local rule, so every package is allowed. Otherwise the bytes are parsed
	 * before the lock is taken, so controllers never see a half-filled rule. A malformed buffer
	 * throws out of sr.read and leaves the previous rule in place.
	 */
	public void SetProcExecuteRule(byte[] data)
	{
		Log.d("AppControlModule", "** SetProcExecuteRule");
		if (data == null)
		{
		    synchronized(mObjectLockRule)
		    {
		        mProcHookExecuteRule = null;
			}
		}
		else
		{
			ByteBuffer bf = ByteBuffer.wrap(data);
			StructRule sr = new StructRule();
			sr.read(bf);
			synchronized(mObjectLockRule)
			{
				mProcHookExecuteRule = sr;
			}
		}
	}

	/**
	 * The array is stored as given, with no copy and no lock, and is compared ignoring case during
	 * checks.
	 */
	public void SetExcludeProc(String[] strArrayPackageName)
	{
		mStrArrayExcludeProc = strArrayPackageName;
	}

	/**
	 * Enabling always installs the local controller, replacing any global one. Disabling falls
	 * back to the global controller if global control is on, otherwise it clears the controller.
	 * Errors are only logged, so mbUseControl can be true even if installation failed.
	 */
	public void SetUseControl(boolean bUse)
	{
		mbUseControl = bUse;
		try {
			if (bUse) {
				mAm.setActivityController(mAc, false);
			} else {
				if (mbGlobalUseControl)
					mAm.setActivityController(mGlobalAc, false);
				else
					mAm.setActivityController(null, false);
			}
		} catch (Exception e) {
			Log.d("AppControlModule", e.toString());
		}
	}

	public void SetGlobalProcExecuteRule(byte[] data)
	{
		Log.d("AppControlModule", "** SetGlobalProcExecuteRule");
		if (data == null) {
			synchronized(mObjectGlobalLockRule) {
				mGlobalProcHookExecuteRule = null;
			}
		} else {
			ByteBuffer bf = ByteBuffer.wrap(data);
			StructRule sr = new StructRule();
			sr.read(bf);
			synchronized(mObjectGlobalLockRule) {
				mGlobalProcHookExecuteRule = sr;
			}
		}
	}

	public void SetGlobalExcludeProc(String[] strArrayPackageName)
	{
		mStrArrayGlobalExcludeProc = strArrayPackageName;
	}

	/**
	 * While local control is on this only records the flag. The global controller is installed
	 * later, when SetUseControl(false) runs.
	 */
	public void SetGlobalUseControl(boolean bUse)
	{
		mbGlobalUseControl = bUse;
		try {
			if (bUse) {
				if (!mbUseControl)
					mAm.setActivityController(mGlobalAc, false);
			} else {
				if (!mbUseControl)
					mAm.setActivityController(null, false);
			}
		} catch (Exception e) {
			Log.d("AppControlModule", e.toString());
		}
	}

	/**
	 * Items are walked in order, and the first item that has RULE_MATCH_MASK set and matches
	 * decides the result. An allow item keeps true. A deny item gives false unless the package is
	 * in the exclude list. No match, or no rule, gives true. Example: an item with masks
	 * 0x80000002 (match, all files, deny) blocks every package that is not excluded. Callers hold
	 * mObjectLockRule.
	 */
	boolean IsProcExecuteEnabled(String strProcName)
	{
		boolean bRet = true;

		if ((mProcHookExecuteRule != null) && (mProcHookExecuteRule.items != null)){
			for (StructRuleItem it : mProcHookExecuteRule.items) {
				if ((it.dwMasks & RULE_MATCH_MASK) != 0) {
					if(MatchRuleItem(strProcName, it, mProcHookExecuteRule.dwSize)) {
						if ((it.dwMasks & RULE_TYPE_MASK) != RULE_ALLOW_ACCESS) {
							bRet = false;
							if (mStrArrayExcludeProc != null) {
								for(String strExclude : mStrArrayExcludeProc) {
									if(strProcName.compareToIgnoreCase(strExclude) == 0) {
										bRet = true;
										break;
									}
								}
							}
						}
						break;
					}
				}
			}
		}

		return bRet;
	}

	/**
	 * Same decision as IsProcExecuteEnabled, applied to the global rule and the global exclude
	 * list under mObjectGlobalLockRule.
	 */
	boolean IsGlobalProcExecuteEnabled(String strProcName)
	{
		boolean bRet = true;

		if ((mGlobalProcHookExecuteRule != null) && (mGlobalProcHookExecuteRule.items != null)){
			for (StructRuleItem it : mGlobalProcHookExecuteRule.items) {
				if ((it.dwMasks & RULE_MATCH_MASK) != 0) {
					if(MatchRuleItem(strProcName, it, mGlobalProcHookExecuteRule.dwSize)) {
						if ((it.dwMasks & RULE_TYPE_MASK) != RULE_ALLOW_ACCESS) {
							bRet = false;
							if (mStrArrayGlobalExcludeProc != null) {
								for(String strExclude : mStrArrayGlobalExcludeProc) {
									if(strProcName.compareToIgnoreCase(strExclude) == 0) {
										bRet = true;
										break;
									}
								}
							}
						}
						break;
					}
				}
			}
		}

		return bRet;
	}

	/**
	 * Only the package name is available, so items with a checksum never match. Path items also
	 * need an offset below the rule's declared dwSize, not the buffer length, and a successfully
	 * decoded name.
	 */
	boolean MatchRuleItem(String strProcName, StructRuleItem it, int dwRuleSize)
	{
		if ((it.dwMasks & RULE_ALL_FILES) != 0) {
			// Match for all files
			return true;
		} else if ((it.dwMasks & RULE_CHECKSUM_PRESENT) == 0) {// Without checksum
			if ((it.dwMasks & RULE_PATH_PRESENT) != 0) {// With path
				if((it.dwPathOffset < dwRuleSize) && (it.strProcName != null)) {
					return MatchFilePath(it.dwMasks & RULE_PATH_TYPE_MASK, strProcName, it.strProcName);
				}
			}
		}
		return false;
	}

	/**
	 * nMatchType is the two bits under RULE_PATH_TYPE_MASK. With the file-name type,
	 * "com.example.App" matches a rule name "com.example.app" because the comparison ignores case.
	 */
	boolean MatchFilePath(int nMatchType, String strProcName, String strRuleName)
	{
		if (nMatchType == RULE_FILE_NAME) {
			//compare name only
			if (strProcName.compareToIgnoreCase(strRuleName) == 0)
				return true;
		} else if (nMatchType == RULE_FULL_PATH) {
			//only the package name is known, so path rules never match
		} else if (nMatchType == RULE_DIRECTORY) {
			//only the package name is known, so path rules never match
		} else if (nMatchType == RULE_DIRECTORY_RECURSIVE) {
			//only the package name is known, so path rules never match
		}
		return false;
	}

	public static final class StructRuleItem {
		int	dwMasks;
		int	dwCheckSum;
		int	dwPathOffset;
		String strProcName;

	    /**
	     * Reads three consecutive little-endian ints (12 bytes) and advances the position.
	     * strProcName is filled in afterwards by StructRule.read.
	     */
	    public void read(ByteBuffer data)
		{
	        data.order(ByteOrder.LITTLE_ENDIAN);
	        dwMasks = data.getInt();
	        dwCheckSum = data.getInt();
	        dwPathOffset = data.getInt();
	    }
	};

	/**
	 * Layout: size, count, then count 12-byte items, then zero-terminated UTF-8 names at offsets
	 * counted from the first byte of the array.
	 */
	public static final class StructRule {
		int	dwSize;
		int	dwCount;
		StructRuleItem[]	items;

	    public void read(ByteBuffer data)
	    {
	        data.order(ByteOrder.LITTLE_ENDIAN);
	        dwSize = data.getInt();
	        dwCount = data.getInt();
	        // A zero or negative count leaves items null, which both check methods treat as
	        // allow-all.
	        if (dwCount > 0) {
	        	// each item holds three 4-byte fields
	        	if (dwCount > data.remaining() / 12) {
	        		// Rejects a count larger than the remaining bytes can hold, before anything is
	        		// allocated. For example, 40 remaining bytes permit at most 3 items.
	        		throw new BufferUnderflowException();
	        	}
	        	items = new StructRuleItem[dwCount];
	        	for (int i = 0; i < dwCount; i++) {
	        		items[i] = new StructRuleItem();
	        		items[i].read(data);
	        	}

	        	// array() returns the whole wrapped array, so dwPathOffset is absolute from byte
	        	// 0, which matches a buffer created by ByteBuffer.wrap.
	        	byte[] bTotal = data.array();
	        	for (int i = 0; i < dwCount; i++) {
	        		int iStart = items[i].dwPathOffset;
	        		// An offset of 0 means no name. An offset equal to capacity yields an empty
	        		// name. Example: capacity 40, offset 32 and a zero byte at 38 give a 6-byte
	        		// name.
	        		if (iStart > 0 && iStart <= data.capacity()) {
	        			// End position: first zero byte after the start, or end of buffer
	        			int iEnd = data.capacity();
	        			for (int j = iStart; j < iEnd; j++) {
	        				if (bTotal[j] == 0) {
	        					iEnd = j;
	        					break;
	        				}
	        			}

	        			byte[] bTemp = new byte[iEnd - iStart];
	        			((Buffer) data).position(iStart);
	        			data.get(bTemp);
	        			try {
							// If decoding fails the name stays null, so MatchRuleItem never
							// matches that item by path.
							items[i].strProcName = new String(bTemp, "UTF8");
						} catch (Exception e) {
							e.printStackTrace();
						}
	        		}
	        	}
	        }
	    }
	};

	/**
	 * Both actions carry the refused package in the "pkg" extra. Separate actions let receivers
	 * tell local refusals from global ones.
	 */
	final String BROADCAST = "belrenor.classroom.systemservice.procDisabled";
	final String BROADCAST_GLOBAL = "belrenor.classroom.systemservice.procGlobalDisabled";
	String[] mStrArrayExcludeProc;
	boolean mbUseControl = false;
	StructRule mProcHookExecuteRule;
	String[] mStrArrayGlobalExcludeProc;
	boolean mbGlobalUseControl = false;
	StructRule mGlobalProcHookExecuteRule;

	/**
	 * Bit 0 selects allow (1) or deny (0), bits 8 and 9 hold the path type, and items without the
	 * top bit are skipped by the checks.
	 */
	final int RULE_TYPE_MASK = 0x00000001;
	final int RULE_ALLOW_ACCESS = 0x00000001;
	final int RULE_DENY_ACCESS = 0x00000000;

	final int RULE_ALL_FILES = 0x00000002;

	//have checksum
	final int RULE_CHECKSUM_PRESENT = 0x00000004;
	//have file path
	final int RULE_PATH_PRESENT = 0x00000008;
	final int RULE_PATH_TYPE_MASK = 0x00000300;
	//just with the file name
	final int RULE_FILE_NAME = 0x00000000;
	//full path
	final int RULE_FULL_PATH = 0x00000100;
	//directory
	final int RULE_DIRECTORY = 0x00000200;
	//directory, recursive
	final int RULE_DIRECTORY_RECURSIVE = 0x00000300;

	final int RULE_MATCH_MASK = 0x80000000;

	/**
	 * These locks guard the rule references and the checks in the controllers. Exclude lists and
	 * enable flags are written without them.
	 */
	Object mObjectLockRule = new Object();
	Object mObjectGlobalLockRule = new Object();

	/**
	 * Returning false from activityStarting or activityResuming blocks that activity. The other
	 * callbacks return fixed values and run no rule check.
	 */
	class MyActivityController extends IActivityController.Stub {

		@Override
		public boolean activityResuming(String pkg) throws RemoteException
		{
			// Serializes callbacks on this controller. Locks are always taken in the order this,
			// then the rule lock, the same order used in the global controller.
			synchronized (this)
			{
				Log.d("AppControlModule", "** Activity resuming: " + pkg);
	    		synchronized(mObjectLockRule)
	    		{
		    		if (!IsProcExecuteEnabled(pkg))
		    		{
	        			Intent it = new Intent(BROADCAST);
	        			it.putExtra("pkg", pkg);
		    			mService.sendBroadcast(it);
		    			return false;
		    		}
	    		}
	    		return true;
			}
		}

		@Override
		public boolean activityStarting(Intent intent, String pkg) throws RemoteException
		{
			synchronized (this)
			{
				Log.d("AppControlModule", "** Activity starting: " + pkg);
	    		synchronized(mObjectLockRule)
	    		{
		    		if (!IsProcExecuteEnabled(pkg))
		    		{
	        			Intent it = new Intent(BROADCAST);
	        			it.putExtra("pkg", pkg);
		    			mService.sendBroadcast(it);
		    			return false;
		    		}
	    		}
	    		return true;
			}
		}

		@Override
		public boolean appCrashed(String processName, int pid,
				String shortMsg, String longMsg, long timeMillis,
				String stackTrace) throws RemoteException {
			return true;
		}

		@Override
		public int appEarlyNotResponding(String processName, int pid, String annotation) throws RemoteException {
			return 0;
		}

		@Override
		public int appNotResponding(String processName, int pid, String processStats) throws RemoteException {
			return 0;
		}

		@Override
		public int systemNotResponding(String msg) throws RemoteException {
			return 0;
		}
	};

	/**
	 * Mirrors MyActivityController but reads the global rule under mObjectGlobalLockRule and
	 * broadcasts BROADCAST_GLOBAL.
	 */
	class MyGlobalActivityController extends IActivityController.Stub {

		@Override
		public boolean activityResuming(String pkg) throws RemoteException
		{
			synchronized (this)
			{
				Log.d("AppControlModule", "**Global Activity resuming: " + pkg);
	    		synchronized(mObjectGlobalLockRule)
	    		{
		    		if (!IsGlobalProcExecuteEnabled(pkg))
		    		{
	        			Intent it = new Intent(BROADCAST_GLOBAL);
	        			it.putExtra("pkg", pkg);
		    			mService.sendBroadcast(it);
		    			return false;
		    		}
	    		}
	    		return true;
			}
		}

		@Override
		public boolean activityStarting(Intent intent, String pkg) throws RemoteException
		{
			synchronized (this)
			{
				Log.d("AppControlModule", "**Global Activity starting: " + pkg);
	    		synchronized(mObjectGlobalLockRule)
	    		{
		    		if (!IsGlobalProcExecuteEnabled(pkg))
		    		{
	        			Intent it = new Intent(BROADCAST_GLOBAL);
	        			it.putExtra("pkg", pkg);
		    			mService.sendBroadcast(it);
		    			return false;
		    		}
	    		}
	    		return true;
			}
		}

		@Override
		public boolean appCrashed(String processName, int pid,
				String shortMsg, String longMsg, long timeMillis,
				String stackTrace) throws RemoteException {
			return true;
		}

		@Override
		public int appEarlyNotResponding(String processName, int pid,
				String annotation) throws RemoteException {
			return 0;
		}

		@Override
		public int appNotResponding(String processName, int pid,
				String processStats) throws RemoteException {
			return 0;
		}

		@Override
		public int systemNotResponding(String msg) throws RemoteException {
			return 0;
		}

	};

    /**
     * Forwarded unchanged to the DevicePolicyManager fetched in the constructor.
     */
    public void setActiveAdmin(ComponentName policyReceiver, boolean refreshing) {
    	mDpm.setActiveAdmin(policyReceiver, refreshing);
    }

    /**
     * Forwarded unchanged to the DevicePolicyManager fetched in the constructor, with no check
     * that the receiver is an active admin.
     */
    public void removeActiveAdmin(ComponentName policyReceiver) {
    	mDpm.removeActiveAdmin(policyReceiver);
    }
}
