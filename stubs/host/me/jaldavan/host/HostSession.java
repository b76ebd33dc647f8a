package me.jaldavan.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's run on the stand-in phone: one Robolectric "test" whose single method is the command
 * loop of {@link Phone}, reading standard input until "quit" or its end. {@link Host} starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostSession {

    @Test
    public void run() throws Exception {
        new Phone(System.in, System.out).run();
    }
}
