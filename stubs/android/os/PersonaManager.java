/*
 * Keeps every container in static collections shared by all instances. The TreeMap returns id
 * lists and info lists in ascending id order. reset clears the containers and observers and
 * restores the static flags. A new container starts active with its own StateManager. For an
 * unknown id, getStateManager returns a fresh manager, and its getState gives null while no
 * container has that id. setState copies the observer list under the class lock, then calls
 * onStateChange outside the lock, only for observers of that container. getPersonasForUser lists
 * containers only for user 0, and setMoveToKnoxStatus does nothing.
 */
package android.os;

import android.content.Context;
import android.content.IRCPInterface;
import android.content.pm.AbstractPersonaObserver;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the device framework's PersonaManager. It keeps the containers ("personas") that a
 * run adds, with their info, state, attributes and names, and answers every query from them.
 * Observers registered through {@link AbstractPersonaObserver} hear the state changes of their
 * container.
 */
public class PersonaManager {

    public enum KnoxContainerVersion {
        KNOX_CONTAINER_VERSION_2_4_0, KNOX_CONTAINER_VERSION_2_5_0, KNOX_CONTAINER_VERSION_2_6_0
    }

    /** Store packages that ask before they open in a container; none unless a run names some. */
    public static String[] chinaStorePackages = new String[0];
    public static KnoxContainerVersion knoxContainerVersion = KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_6_0;
    public static boolean kioskModeEnabled = false;
    public static boolean fotaUpgrade = false;
    public static boolean fotaUpgradeVersionChanged = false;
    /** Whose keyguard the app last asked the system to show. */
    public static int keyguardShownFor = -1;

    private static final Map<Integer, Persona> sPersonas = new TreeMap<Integer, Persona>();
    private static final List<AbstractPersonaObserver> sObservers = new ArrayList<AbstractPersonaObserver>();

    private static class Persona {
        PersonaInfo info;
        String name;
        String changedName;
        StateManager stateManager;
    }

    private final Context mContext;

    public PersonaManager(Context context) {
        mContext = context;
    }

    /** Adds an active container; the caller may set the flags of the info it returns. */
    public static synchronized PersonaInfo addPersona(int id, String name) {
        Persona p = new Persona();
        p.info = new PersonaInfo(id);
        p.name = name;
        p.stateManager = new StateManager(id);
        sPersonas.put(id, p);
        return p.info;
    }

    public static synchronized void renamePersona(int id, String newName) {
        sPersonas.get(id).changedName = newName;
    }

    public static synchronized void reset() {
        sPersonas.clear();
        sObservers.clear();
        chinaStorePackages = new String[0];
        knoxContainerVersion = KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_6_0;
        kioskModeEnabled = fotaUpgrade = fotaUpgradeVersionChanged = false;
        keyguardShownFor = -1;
    }

    private static synchronized Persona persona(int id) {
        return sPersonas.get(id);
    }

    public static synchronized void registerObserver(AbstractPersonaObserver observer) {
        sObservers.add(observer);
    }

    public static synchronized void unregisterObserver(AbstractPersonaObserver observer) {
        sObservers.remove(observer);
    }

    public static Bundle getKnoxInfoForApp(Context context) {
        HashMap<Integer, String> pairs = new HashMap<Integer, String>();
        synchronized (PersonaManager.class) {
            for (Map.Entry<Integer, Persona> e : sPersonas.entrySet()) {
                pairs.put(e.getKey(), e.getValue().name);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("KnoxIdNamePair", pairs);
        return bundle;
    }

    public static synchronized String getSecureFolderName(Context context) {
        for (Persona p : sPersonas.values()) {
            if (p.info.isSecureFolder) {
                return p.name;
            }
        }
        return null;
    }

    public static boolean isSecureFolderId(int id) {
        Persona p = persona(id);
        return p != null && p.info.isSecureFolder;
    }

    public static boolean isKioskModeEnabled(Context context) {
        return kioskModeEnabled;
    }

    public static KnoxContainerVersion getKnoxContainerVersion() {
        return knoxContainerVersion;
    }

    public boolean exists(int id) {
        return persona(id) != null;
    }

    public PersonaInfo getPersonaInfo(int id) {
        Persona p = persona(id);
        return p == null ? null : p.info;
    }

    public int[] getPersonaIds() {
        synchronized (PersonaManager.class) {
            int[] ids = new int[sPersonas.size()];
            int i = 0;
            for (Integer id : sPersonas.keySet()) {
                ids[i++] = id;
            }
            return ids;
        }
    }

    /** Every container, or (excludeDying) those not being removed. */
    public List<PersonaInfo> getPersonas(boolean excludeDying) {
        List<PersonaInfo> list = new ArrayList<PersonaInfo>();
        synchronized (PersonaManager.class) {
            for (Persona p : sPersonas.values()) {
                if (!excludeDying || !p.info.removePersona) {
                    list.add(p.info);
                }
            }
        }
        return list;
    }

    /** Containers belong to the owner (user 0). */
    public List<PersonaInfo> getPersonasForUser(int userId) {
        return userId == 0 ? getPersonas(false) : new ArrayList<PersonaInfo>();
    }

    public String getKnoxNameChangedAsUser(int id) {
        Persona p = persona(id);
        return p == null ? null : p.changedName;
    }

    public boolean isECContainer(int id) {
        Persona p = persona(id);
        return p != null && p.info.isECContainer();
    }

    public String getECName(int id) {
        Persona p = persona(id);
        return p == null ? null : p.name;
    }

    public StateManager getStateManager(int id) {
        Persona p = persona(id);
        return p == null ? new StateManager(id) : p.stateManager;
    }

    public IRCPInterface getRCPInterface() {
        return new IRCPInterface(mContext);
    }

    public boolean isFOTAUpgrade() {
        return fotaUpgrade;
    }

    public boolean isFotaUpgradeVersionChanged() {
        return fotaUpgradeVersionChanged;
    }

    /** On a device this tells the system a move waits for an unlock; nothing here reads it. */
    public void setMoveToKnoxStatus(boolean status) {
    }

    /** On a device this shows the container's keyguard; here it records whose it would be. */
    public void showKeyguard(int id, int flags) {
        keyguardShownFor = id;
    }

    public static class StateManager {
        private final int mId;
        private PersonaState mState = PersonaState.ACTIVE;
        private final Set<PersonaAttribute> mAttributes = EnumSet.noneOf(PersonaAttribute.class);

        StateManager(int id) {
            mId = id;
        }

        public PersonaState getState() {
            return persona(mId) == null ? null : mState;
        }

        public boolean inState(PersonaState state) {
            return getState() == state;
        }

        /** Changes the state and tells the container's observers, as the system does. */
        public void setState(PersonaState state) {
            PersonaState previous = mState;
            mState = state;
            List<AbstractPersonaObserver> observers;
            synchronized (PersonaManager.class) {
                observers = new ArrayList<AbstractPersonaObserver>(sObservers);
            }
            for (AbstractPersonaObserver observer : observers) {
                if (observer.getPersonaId() == mId) {
                    observer.onStateChange(state, previous);
                }
            }
        }

        public boolean isAttribute(PersonaAttribute attribute) {
            return mAttributes.contains(attribute);
        }

        public void setAttribute(PersonaAttribute attribute, boolean enabled) {
            if (enabled) {
                mAttributes.add(attribute);
            } else {
                mAttributes.remove(attribute);
            }
        }
    }
}
