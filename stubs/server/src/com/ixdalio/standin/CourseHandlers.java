/*
 * The stand-in server's calls of part 3 (filled in by that part).
 */
package com.ixdalio.standin;

final class CourseHandlers {

    private CourseHandlers() {
    }

    static void register(StandInServer server) {
    }
}
