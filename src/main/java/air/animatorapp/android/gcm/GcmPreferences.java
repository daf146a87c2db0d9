package air.animatorapp.android.gcm;

/**
 * Constants for dealing with Animator Push via GCM.
 *
 */
public class GcmPreferences {

    /**
     * Boolean preference key; set to false here whenever fetching the token throws.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    /**
     * Used as the action of the local broadcast sent after every attempt.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String TOKEN = "gcm_token";

}
