/*
 * Stand-in backend, area "orgadmin": its endpoints come with the issue of their jobs.
 */
package server;

final class OrgAdminHeads {

    private OrgAdminHeads() {
    }

    static void register(StandInServer server) {
    }
}
