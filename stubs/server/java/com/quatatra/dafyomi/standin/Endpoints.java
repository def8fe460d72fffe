// Stand-in for the app's servers: a group of endpoints (one class per area: start, poll, forum, Shas,
// lessons, content...), listed in StandInServer.ENDPOINTS.
package com.quatatra.dafyomi.standin;

public interface Endpoints {

    /** Adds this group's routes with StandInServer.route. */
    void register(StandInServer server);
}
