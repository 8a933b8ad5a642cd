/*
 * Tests the app-control module of a freshly created WorkService. ShadowActivityManagerNative
 * catches the controller the module installs, so a test can call activityStarting and
 * activityResuming on it directly. rule() builds the rule bytes, and a refusal is read back from
 * the last broadcast the application sent.
 */
package belrenor.classroom.systemservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowActivityManagerNative.class)
public class AppControlModuleTest {
	/**
	 * Mask bits combined into rule items; DENY_ALL is a single MATCH | ALL_FILES item with no
	 * name.
	 */
	private static final int MATCH = 0x80000000, ALL_FILES = 0x2, PATH = 0x8, ALLOW = 0x1;
	private static final byte[] DENY_ALL = rule(MATCH | ALL_FILES, null);

	private final Application app = RuntimeEnvironment.getApplication();
	private AppControlModule module;

	@Before
	public void setUp() {
		// The shadow keeps the controller in a static field, so it is cleared here to keep one
		// test's controller out of the next.
		ShadowActivityManagerNative.controller = null;
		module = Robolectric.buildService(WorkService.class).create().get().getAppControlModule();
	}

	/** Items given as mask and name (or null), laid out as StructRule reads them. */
	private static byte[] rule(Object... items) {
		int count = items.length / 2;
		// Items follow an 8-byte header at 12 bytes each (mask, a zero int, then the name offset,
		// 0 for no name), and names follow the items: with two items, names start at 8 + 24 = 32.
		int nameOffset = 8 + 12 * count;
		ByteBuffer data = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
		data.putInt(128).putInt(count);
		for (int i = 0; i < count; i++) {
			String name = (String) items[2 * i + 1];
			data.putInt((Integer) items[2 * i]).putInt(0).putInt(name == null ? 0 : nameOffset);
			if (name != null) {
				data.put(nameOffset, name.getBytes(StandardCharsets.UTF_8));
				// Skipping one byte past each name leaves the buffer's zero fill as its
				// terminator: "com.allowed" (11 bytes) written at 32 puts the next name at 44.
				nameOffset += name.length() + 1;
			}
		}
		return data.array();
	}

	private String refusedPackage(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the most recent broadcast counts: with none sent, get(-1) throws, and a last
		// broadcast with another action gives null.
		Intent last = sent.get(sent.size() - 1);
		return action.equals(last.getAction()) ? last.getStringExtra("pkg") : null;
	}

	@Test
	public void localRuleRefusesAndBroadcastsButPassesExcludedAndAllowedPackages() throws Exception {
		module.SetProcExecuteRule(rule(MATCH | PATH | ALLOW, "com.allowed", MATCH | ALL_FILES, null));
		module.SetExcludeProc(new String[] {"com.Excluded"});
		module.SetUseControl(true);
		AppControlModule.MyActivityController local = (AppControlModule.MyActivityController) ShadowActivityManagerNative.controller;

		assertFalse(local.activityStarting(new Intent(), "com.game"));
		assertEquals("com.game", refusedPackage(module.BROADCAST));
		assertFalse(local.activityResuming("com.chat"));
		assertEquals("com.chat", refusedPackage(module.BROADCAST));
		// The exclusion was given as "com.Excluded" and the allowed name as "com.allowed", so
		// these assertions expect both matches to ignore case.
		assertTrue(local.activityStarting(new Intent(), "com.excluded"));
		assertTrue(local.activityResuming("com.Allowed"));

		module.SetProcExecuteRule(null);
		assertTrue(local.activityStarting(new Intent(), "com.game"));
	}

	@Test
	public void malformedRuleThrowsAndLeavesThePreviousRuleInForce() throws Exception {
		module.SetProcExecuteRule(DENY_ALL);
		module.SetUseControl(true);
		// A count of 2 needs 8 + 2 * 12 = 32 bytes but only 20 exist; the check below expects
		// DENY_ALL to still refuse afterwards.
		byte[] countTooLarge = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(20).putInt(2).array();

		assertThrows(BufferUnderflowException.class, () -> module.SetProcExecuteRule(countTooLarge));
		assertFalse(ShadowActivityManagerNative.controller.activityStarting(new Intent(), "com.game"));
	}

	@Test
	public void globalControllerRefusesWithItsOwnBroadcastAndYieldsToLocalControl() throws Exception {
		module.SetGlobalProcExecuteRule(DENY_ALL);
		module.SetGlobalExcludeProc(new String[] {"com.excluded"});
		module.SetGlobalUseControl(true);
		AppControlModule.MyGlobalActivityController global = (AppControlModule.MyGlobalActivityController) ShadowActivityManagerNative.controller;

		assertFalse(global.activityResuming("com.game"));
		assertEquals("com.game", refusedPackage(module.BROADCAST_GLOBAL));
		assertTrue(global.activityStarting(new Intent(), "com.excluded"));

		// With local control on, switching global control on again is expected to leave the local
		// controller installed; turning local off restores the global one, and turning both off
		// leaves none.
		module.SetUseControl(true);
		module.SetGlobalUseControl(true);
		assertTrue(ShadowActivityManagerNative.controller instanceof AppControlModule.MyActivityController);
		module.SetUseControl(false);
		assertEquals(global, ShadowActivityManagerNative.controller);
		module.SetGlobalUseControl(false);
		assertNull(ShadowActivityManagerNative.controller);
	}

	@Test
	public void removeActiveAdminTakesTheAdminOffTheDevicePolicyManager() {
		ComponentName admin = new ComponentName(app, SampleAdmin.class);
		DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
		// The admin is marked active first, or the assertion below would hold without
		// removeActiveAdmin doing anything.
		shadowOf(dpm).setActiveAdmin(admin);

		module.removeActiveAdmin(admin);
		assertFalse(dpm.isAdminActive(admin));
	}
}
