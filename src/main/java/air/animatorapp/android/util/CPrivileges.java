package air.animatorapp.android.util;

/**
 * Static Utility Class to check user privileges, stored as bit flags in an int.
 *
 */
public class CPrivileges {

    /**
     * Each constant is a distinct single bit, so they combine with OR without overlap.
     */
    public static int REQUEST = 1 << 0;  // 00000000 00000000 00000000 00000001
	public static int POST = 1 << 1;     // 00000000 00000000 00000000 00000010
    public static int UPGRADE = 1 << 2;  // 00000000 00000000 00000000 00000100

    /**
     * Check if a specific privilege is present
     *
     * @param data
     * @param privilege
     * @return true if privilege set
     */
    public static boolean hasPrivilege(int data, int privilege) {
        // True only if every bit of privilege is set. For example, data 5 with POST 2 gives 5 & 2
        // = 0, so false.
        return (data & privilege) == privilege;
    }

    /**
     * Add a specific privilege
     *
     * @param data
     * @param privilege
     */
    public static int addPrivilege(int data, int privilege) {
        return data | privilege;
    }

    /**
     * Remove a specific privilege
     *
     * @param data
     * @param privilege
     */
    public static int removePrivilege(int data, int privilege) {
        // Clears just the privilege's bits; for example, 7 with POST 2 gives 7 & ~2 = 5.
        return ~privilege & data;
    }

}
