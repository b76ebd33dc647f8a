package me.jaldavan.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import me.jaldavan.stub.server.ApiServer;

/**
 * Stands in for the phone: starts the API server stand-in on 127.0.0.1, points the app at it
 * (the AppFlags base-address properties), then runs {@link HostSession} under Robolectric, which
 * boots the app, opens the launcher activity and takes typed commands on standard input.
 */
public final class Host {

    private Host() {
    }

    public static void main(String[] args) {
        String base = ApiServer.start();
        System.setProperty("jaldavan.api.base", base);
        System.setProperty("jaldavan.web.base", base);
        System.setProperty("jaldavan.gif.base", base);
        System.setProperty("jaldavan.cdn.base", base);
        Result result = JUnitCore.runClasses(HostSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTestHeader() + ": " + failure.getMessage());
            System.err.println(failure.getTrace());
        }
        ApiServer.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
