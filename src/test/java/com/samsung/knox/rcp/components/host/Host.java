package com.samsung.knox.rcp.components.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ParceledListSlice;
import android.content.pm.PersonaInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PersonaManager;
import android.os.RCPManager;
import android.os.UserManager;
import android.os.VendorMembers;
import android.util.GeneralUtil;

import com.android.providers.DeviceAppsProvider;
import com.samsung.android.feature.FloatingFeature;
import com.samsung.knox.rcp.components.remoteshortcut.ActivityMap;
import com.sec.android.app.CscFeature;
import com.sec.enterprise.knox.container.RCPPolicy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host around the app under Robolectric: the stand-ins reset and wired in, containers added,
 * a user to run as, and Android's part of running the services the app starts.
 */
public final class Host {

    /**
     * Keyed by service class name. It is static, so start() clears it, or one test would reuse
     * another test's service instances.
     */
    private static final Map<String, ServiceController<Service>> sRunning = new HashMap<String, ServiceController<Service>>();

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh device: no containers, stand-ins at their defaults, the package service answering. */
    public static void start() {
        sRunning.clear();
        PersonaManager.reset();
        RCPManager.reset();
        RCPPolicy.reset();
        FloatingFeature.values.clear();
        CscFeature.values.clear();
        VendorMembers.cscIcons.clear();
        GeneralUtil.tablet = false;
        // Dropping ActivityMap's static map makes its next use start afresh instead of from an
        // earlier test's state.
        ReflectionHelpers.setStaticField(ActivityMap.class, "mActivityMap", null);
        // Code that reaches the "package" binder through ServiceManager gets the proxy from
        // packageService instead of failing.
        ShadowServiceManager.addBinderService("package", IPackageManager.class, packageService(app()));
        // One provider under three authorities, separated by ';'.
        Robolectric.buildContentProvider(DeviceAppsProvider.class)
                .create("com.android.contacts;com.android.calendar;com.sec.badge");
        registerReceiversForData();
    }

    /**
     * Robolectric registers the manifest's receivers by their actions alone, so intents with data
     * (package events) would miss them: their filters that name a data scheme are registered too.
     */
    private static void registerReceiversForData() {
        try {
            ShadowPackageManager pm = shadowOf(app().getPackageManager());
            for (ActivityInfo receiver : app().getPackageManager()
                    .getPackageInfo(app().getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
                ComponentName component = new ComponentName(receiver.packageName, receiver.name);
                for (IntentFilter filter : pm.getIntentFiltersForReceiver(component)) {
                    if (filter.countDataSchemes() > 0) {
                        // Each filter that names a data scheme gets a new receiver instance. The
                        // receiver class needs a no-argument constructor, or start() fails.
                        app().registerReceiver((BroadcastReceiver) Class.forName(receiver.name)
                                .getDeclaredConstructor().newInstance(), filter, Context.RECEIVER_EXPORTED);
                    }
                }
            }
        } catch (Exception e) {
            // Any reflection failure stops the test at start(), not later at a silently missed
            // broadcast.
            throw new IllegalStateException(e);
        }
    }

    /** Adds an active container user with the given name. */
    public static PersonaInfo addContainer(int id, String name) {
        shadowOf((UserManager) app().getSystemService(Context.USER_SERVICE)).addUser(id, name, 0);
        return PersonaManager.addPersona(id, name);
    }

    /** Installs an app with one launcher activity, its label and a plain icon. */
    public static ComponentName installApp(String packageName, String activity, String label) {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ComponentName component = new ComponentName(packageName, activity);
        // A second activity in an already installed package joins that package, so the label and
        // icon set below are shared and the last call wins.
        pm.addActivityIfNotPresent(component);
        ApplicationInfo info = pm.getInternalMutablePackageInfo(packageName).applicationInfo;
        info.nonLocalizedLabel = label;
        // Any nonzero id works, because 0 in ApplicationInfo means no icon. The bitmap below is
        // registered under this id.
        info.icon = 1;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, launcher);
        // 48 by 48, which the shortcut tests check to tell this icon from a caller's.
        pm.addDrawableResolution(packageName, info.icon, new BitmapDrawable(app().getResources(),
                Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        return component;
    }

    /** From now on the app runs as the given user (0 is the owner). */
    public static void runAs(int userId) {
        // Android's uid is userId * 100000 plus the app id, so user 100 gives 10010123 and user 0
        // gives 10123.
        ShadowProcess.setUid(userId * 100000 + 10123);
    }

    /** Sends a broadcast the way the system does and lets the receivers run. */
    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays Android's part for the services the app started: runs each, and returns their intents.
     * A started service that has not stopped itself gets the next intent in the same instance.
     */
    @SuppressWarnings("unchecked")
    public static List<Intent> runStartedServices() throws Exception {
        List<Intent> ran = new ArrayList<Intent>();
        Intent intent;
        // Drains the queue, so services started by a service that just ran are run in the same
        // call.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ran.add(intent);
            String name = intent.getComponent().getClassName();
            Class<?> service = Class.forName(name);
            if (IntentService.class.isAssignableFrom(service)) {
                // An IntentService gets a fresh instance per intent and is destroyed after it, so
                // it is never kept in sRunning.
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent().destroy();
            } else {
                ServiceController<Service> running = sRunning.get(name);
                // A new instance is made only when none exists or the last one stopped itself, as
                // Android would.
                if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                    running = Robolectric.buildService((Class<Service>) service, intent).create();
                    sRunning.put(name, running);
                }
                // The start id is the 1-based count of intents run in this call, e.g. the third
                // intent gets 3.
                running.withIntent(intent).startCommand(0, ran.size());
            }
            // Lets the broadcasts and posts from this intent run before the next intent starts.
            idle();
        }
        return ran;
    }

    /** The service instance that last ran an intent for the class, if any. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T running(Class<T> service) {
        ServiceController<Service> running = sRunning.get(service.getName());
        // Null when the class never ran since start(), and always null for an IntentService.
        return running == null ? null : (T) running.get();
    }

    /** The "package" service, answered for every user from Robolectric's package manager. */
    private static IPackageManager packageService(Context context) {
        // Every call below ignores its userId argument, so all users see one package manager.
        final PackageManager pm = context.getPackageManager();
        return (IPackageManager) Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
                new Class<?>[] {IPackageManager.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "queryIntentActivities":
                            // The flags arrive as a boxed long, so they are unboxed as long and
                            // then narrowed. args[1] is the resolved type, which is ignored.
                            return new ParceledListSlice<>(pm.queryIntentActivities((Intent) args[0], (int) (long) args[2]));
                        case "getApplicationInfo":
                            return pm.getApplicationInfo((String) args[0], (int) (long) args[1]);
                        case "setComponentEnabledSetting":
                            pm.setComponentEnabledSetting((ComponentName) args[0], (int) args[1], (int) args[2]);
                            return null;
                        default:
                            // A call not handled here fails loudly instead of returning a wrong
                            // default.
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
