/*
 * Stand-in backend, area "matprefs": its endpoints come with the issue of their jobs.
 */
package server;

final class PrefsHeads {

    private PrefsHeads() {
    }

    static void register(StandInServer server) {
    }
}
