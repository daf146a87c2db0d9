/*
 * Stand-in backend, area "orgs": its endpoints come with the issue of their jobs.
 */
package server;

final class OrgHeads {

    private OrgHeads() {
    }

    static void register(StandInServer server) {
    }
}
