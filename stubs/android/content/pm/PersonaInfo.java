package android.content.pm;

/** Stand-in for the device framework's PersonaInfo: the container facts the app reads. */
public class PersonaInfo {
    public int id;
    public boolean sdpEnabled;
    public boolean partial;
    public boolean removePersona;
    public boolean isUserManaged;
    public boolean isSecureFolder;
    public boolean isLightWeightContainer;
    /** An enterprise ("EC") container. */
    public boolean isEC;

    public PersonaInfo(int id) {
        this.id = id;
    }

    public boolean isECContainer() {
        return isEC;
    }
}
