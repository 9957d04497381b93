/*
 * The stand-in server's calls of part 2 (filled in by that part).
 */
package com.ixdalio.standin;

final class UserHandlers {

    private UserHandlers() {
    }

    static void register(StandInServer server) {
    }
}
