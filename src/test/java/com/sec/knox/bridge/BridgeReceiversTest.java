/*
 * Tests the bridge receivers without the shortcut service. The shortcut receiver follows whether
 * containers exist, and a container's boot and edge-handle broadcasts are relayed to the owner
 * user. A notice broadcast opens SdpNotifyActivity, which shows a dialog. Host.runAs(100) makes
 * the process act as the container, so broadcasts it sends to the owner are recorded per user
 * rather than delivered. The tests then read them with
 * getBroadcastIntentsForUser(UserHandle.OWNER).
 */
package com.sec.knox.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;

import com.samsung.knox.rcp.components.host.Host;
import com.sec.knox.bridge.activity.SdpNotifyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeReceiversTest {
    private ComponentName mShortcutReceiver;
    private PackageManager mPm;

    @Before
    public void setUp() {
        Host.start();
        mPm = Host.app().getPackageManager();
        mShortcutReceiver = new ComponentName(Host.app(), PersonaShortcutReceiver.class);
    }

    @Test
    public void shortcutReceiverIsOnOnlyWhileContainersExist() {
        mPm.setComponentEnabledSetting(mShortcutReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // Adding a managed profile turns the receiver on even though no container has been added
        // yet.
        Host.broadcast(new Intent("android.intent.action.MANAGED_PROFILE_ADDED"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, mPm.getComponentEnabledSetting(mShortcutReceiver));

        Host.addContainer(100, "Workspace");
        Host.broadcast(new Intent("com.sec.knox.container.action.containerremovalstarted"));
        // A removal broadcast while a container still exists leaves the receiver on.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, mPm.getComponentEnabledSetting(mShortcutReceiver));

        PersonaManager.reset();
        Host.broadcast(new Intent("com.sec.knox.container.action.containerremovalstarted"));
        // Once PersonaManager.reset() has left no container, the removal broadcast turns the
        // receiver off.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, mPm.getComponentEnabledSetting(mShortcutReceiver));

        Host.addContainer(100, "Workspace");
        // Calling the check directly gives the same result as the broadcasts do.
        UserChangeReceiver.getInstance().checkAndEnableDisableReceiver(Host.app());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, mPm.getComponentEnabledSetting(mShortcutReceiver));
    }

    @Test
    public void containerBootSendsItsBadgeCountsToTheOwner() {
        Host.addContainer(100, "Workspace");
        ContentValues badge = new ContentValues();
        badge.put("package", "com.example.mail");
        badge.put("class", "com.example.mail.Inbox");
        badge.put("badgecount", 4);
        Host.app().getContentResolver().insert(Uri.parse("content://com.sec.badge/apps"), badge);

        Host.runAs(100);
        // Booting as container 100 relays the container's badge counts to the owner in one
        // broadcast.
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        List<Intent> toOwner = shadowOf(Host.app()).getBroadcastIntentsForUser(UserHandle.OWNER);
        assertEquals(1, toOwner.size());
        Bundle data = toOwner.get(0).getBundleExtra("com.sec.knox.bridge.BadgeData");
        assertEquals("com.sec.knox.action.badge_update", toOwner.get(0).getAction());
        // The arrays are parallel, so entry 0 of each describes the Inbox with count 4.
        assertEquals(Arrays.asList("com.example.mail"), Arrays.asList(data.getStringArray("pkg_names")));
        assertEquals(Arrays.asList("com.example.mail.Inbox"), Arrays.asList(data.getStringArray("class_names")));
        assertEquals(4, data.getIntArray("counts")[0]);
        assertEquals(100, data.getInt("UserId"));
    }

    @Test
    public void edgeHandleStateIsRelayedFromContainerOnly() {
        Intent edge = new Intent("com.sec.android.launcher.action.EDGE_HANDLE_STATE").putExtra("isShow", true);
        Host.broadcast(edge);
        // When the process is the owner itself, the edge broadcast is not relayed.
        assertTrue(shadowOf(Host.app()).getBroadcastIntentsForUser(UserHandle.OWNER).isEmpty());

        Host.runAs(100);
        Host.broadcast(edge);
        Intent relayed = shadowOf(Host.app()).getBroadcastIntentsForUser(UserHandle.OWNER).get(0);
        // The relayed copy is addressed to a single package.
        assertEquals("com.samsung.android.app.cocktailbarservice", relayed.getPackage());
        assertTrue(relayed.getBooleanExtra("isShow", false));
    }

    @Test
    public void sdpNoticeShowsTitleAndMessage() {
        Host.broadcast(new Intent("com.sec.sdp.SDP_NOTIFY_USER").putExtra("title", "Locked").putExtra("msg", ""));
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(SdpNotifyActivity.class.getName(), started.getComponent().getClassName());

        Robolectric.buildActivity(SdpNotifyActivity.class, started).setup();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Locked", dialog.getTitle());
        // An empty message is shown as it is, not replaced by other text.
        assertEquals("", dialog.getMessage());

        SdpNotifyActivity activity = Robolectric.buildActivity(SdpNotifyActivity.class,
                new Intent(started).putExtra("title", "").putExtra("msg", "Unlock it")).setup().get();
        // A notice with an empty title still shows its message.
        assertEquals("Unlock it", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Runs the dismiss callback, which is what makes the activity finish.
        Host.idle();
        assertTrue(activity.isFinishing());
    }
}
