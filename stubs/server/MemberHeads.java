/*
 * Stand-in backend, area "members": its endpoints come with the issue of their jobs.
 */
package server;

final class MemberHeads {

    private MemberHeads() {
    }

    static void register(StandInServer server) {
    }
}
