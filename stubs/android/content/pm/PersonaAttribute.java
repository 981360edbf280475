package android.content.pm;

/** Stand-in for the device framework's container attributes (the one the app sets). */
public enum PersonaAttribute {
    ALERT_DO_NOT_SHOW_AGAIN
}
