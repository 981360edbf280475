package android.content.pm;

/** Stand-in for the device framework's container states (the ones the app tests for). */
public enum PersonaState {
    CREATING, ACTIVE, LOCKED, ADMIN_LOCKED, SUPER_LOCKED, DELETING
}
