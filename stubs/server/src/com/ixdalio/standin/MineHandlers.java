/*
 * The stand-in server's calls of part 5 (filled in by that part).
 */
package com.ixdalio.standin;

final class MineHandlers {

    private MineHandlers() {
    }

    static void register(StandInServer server) {
    }
}
