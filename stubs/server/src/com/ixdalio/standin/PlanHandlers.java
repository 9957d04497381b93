/*
 * The stand-in server's calls of part 4 (filled in by that part).
 */
package com.ixdalio.standin;

final class PlanHandlers {

    private PlanHandlers() {
    }

    static void register(StandInServer server) {
    }
}
