package com.samsung.knox.rcp.components;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.samsung.knox.rcp.components.host.Host;
import com.sec.knox.bridge.PersonaShortcutReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way Android does at boot: the application from the manifest on a device with
 * one container (user 100), BOOT_COMPLETED sent to the owner and then to the container through
 * the manifest, and the services the app starts run. Prints what the app did.
 * Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void boot() throws Exception {
        Host.start();
        Host.addContainer(100, "Workspace");
        System.out.println("Application: " + Host.app().getPackageName() + " with container 100");
        // The owner boots first, then the container. runAs comes before the broadcast so that the
        // receivers run as that user.
        for (int user : new int[] {0, 100}) {
            Host.runAs(user);
            System.out.println("BOOT_COMPLETED to user " + user);
            Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            report();
        }
        System.out.println("PersonaShortcutReceiver enabled setting: " + Host.app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(Host.app(), PersonaShortcutReceiver.class)));
        System.out.println("Saved preferences: knoxIconPreference " + Host.app()
                .getSharedPreferences("knoxIconPreference", 0).getAll());
    }

    private static void report() throws Exception {
        for (Intent service : Host.runStartedServices()) {
            System.out.println("  ran service " + service.getComponent().getShortClassName() + " " + service.getExtras());
        }
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
            // The test sent this broadcast itself, so only what the app sent is printed.
            if (Intent.ACTION_BOOT_COMPLETED.equals(sent.getAction())) {
                continue;
            }
            System.out.println("  sent " + sent + " " + sent.getExtras());
        }
        // Clear the list after each user, so the next user's report does not repeat broadcasts
        // already printed.
        shadowOf(Host.app()).clearBroadcastIntents();
        Intent activity;
        // Each call removes the activity it returns, so the loop empties the queue and prints each
        // activity once.
        while ((activity = shadowOf(Host.app()).getNextStartedActivity()) != null) {
            System.out.println("  started activity " + activity);
        }
    }
}
