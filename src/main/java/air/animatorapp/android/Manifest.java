/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package air.animatorapp.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "air.animatorapp.android.permission.C2D_MESSAGE";
    }
}
