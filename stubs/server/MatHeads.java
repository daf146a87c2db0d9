/*
 * Stand-in backend, area "matprofiles": its endpoints come with the issue of their jobs.
 */
package server;

final class MatHeads {

    private MatHeads() {
    }

    static void register(StandInServer server) {
    }
}
