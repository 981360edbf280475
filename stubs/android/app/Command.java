package android.app;

import android.content.Intent;

/**
 * Stand-in for the device framework's Command: what the app asks the system bridge to run in a
 * container user. Only the fields the app sets.
 */
public class Command {
    public int personaId;
    public String packageToLaunch;
    public Intent intent;
    public PendingIntent contentIntent;
    public String type;
    public String uri;
}
