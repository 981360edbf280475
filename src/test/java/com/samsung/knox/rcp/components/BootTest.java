/*
 * Boots a fresh host with no containers, then sends BOOT_COMPLETED to the owner and checks two
 * results of the manifest's receivers. The shortcut receiver component must end up disabled, and
 * the icon preference must hold version 1.
 */
package com.samsung.knox.rcp.components;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.samsung.knox.rcp.components.host.Host;
import com.sec.knox.bridge.PersonaShortcutReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    /**
     * Host.start resets the shared static state before each test, so no result carries over from
     * an earlier test.
     */
    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void bootReachesTheOwnersBootReceiversThroughTheManifest() {
        // Host.broadcast idles the main looper after sending, so every matching receiver has run
        // before the assertions read its effects.
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // remoteshortcut.CommonReceiver: with no container the shortcut receiver is turned off.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, Host.app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(Host.app(), PersonaShortcutReceiver.class)));
        // FotaIconUpdateReceiver: the icon version is saved.
        assertEquals(1, Host.app().getSharedPreferences("knoxIconPreference", 0).getInt("knoxicon", 0));
    }
}
