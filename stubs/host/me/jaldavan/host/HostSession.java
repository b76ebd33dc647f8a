package me.jaldavan.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The app's run on the stand-in phone: one Robolectric "test" whose single method is the command
 * loop of {@link Phone}, reading standard input until "quit" or its end. {@link Host} starts it.
 */
@RunWith(HostSession.Runner.class)
@Config(shadows = {Microphone.class, Player.class, VideoScreen.class, Browser.class, Fonts.class})
public class HostSession {

    @Test
    public void run() throws Exception {
        new Phone(System.in, System.out).run();
    }

    /**
     * Robolectric's runner, but the API server stand-in's classes stay the ones {@link Host}
     * started (not copies of the sandbox), so that the phone reads the pushes that server sends.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("me.jaldavan.stub.server")
                    .build();
        }
    }
}
