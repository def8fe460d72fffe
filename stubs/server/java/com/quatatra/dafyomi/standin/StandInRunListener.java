// Stand-in for the app's servers: starts the stand-in server before the first test of the run
// (surefire's "listener" property), after writing its hosts file and certificate; stops it at the end.
package com.quatatra.dafyomi.standin;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class StandInRunListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        StandInServer.startOnce();
    }

    @Override
    public void testRunFinished(Result result) {
        StandInServer.stop();
    }
}
