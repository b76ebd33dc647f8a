/*
 * Drives four activities through Robolectric lifecycles and checks AppManager's stack after each
 * step. The test relies on App filling the stack from lifecycle callbacks, as its doc comment
 * says. All steps share one stack, so they must run in this order.
 */
package me.jaldavan;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The activity stack that App fills from the lifecycle callbacks: its order, what the screens
 * ask of it (the top, the one behind), going back to a screen, and screens leaving it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    /**
     * These are empty activities, so stack entries can be told apart by class, and List appears
     * twice.
     */
    public static class Home extends Activity {
    }

    public static class List extends Activity {
    }

    public static class Chat extends Activity {
    }

    @Test
    public void stackFollowsTheScreens() {
        AppManager stack = AppManager.getInstance();
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        ActivityController<List> list = Robolectric.buildActivity(List.class).setup();
        ActivityController<Chat> chat = Robolectric.buildActivity(Chat.class).setup();
        ActivityController<List> list2 = Robolectric.buildActivity(List.class).setup();

        // The newest screen, list2, is the top. Both previous and last are expected to be the one
        // behind it, chat.
        assertSame(list2.get(), stack.getTopActivity());
        assertSame(chat.get(), stack.getPreviousActivity());
        assertSame(chat.get(), stack.getLastActivity());
        assertTrue(App.isActivityOnForeground(List.class));
        assertFalse(App.isActivityOnForeground(Home.class));

        // Back to Home, keeping the chat: both lists finish.
        stack.finishTo(Chat.class, Home.class);
        assertTrue(list.get().isFinishing());
        assertTrue(list2.get().isFinishing());
        assertFalse(chat.get().isFinishing());
        assertFalse(home.get().isFinishing());

        // finishTo only marks activities as finishing; they leave the stack once destroyed here.
        list2.pause().stop().destroy();
        list.pause().stop().destroy();
        assertFalse(stack.getActivityStack().contains(list.get()));
        assertSame(chat.get(), stack.getTopActivity());
        assertSame(home.get(), stack.getPreviousActivity());

        // An unknown target finishes nothing.
        stack.finishTo(Chat.class, AppManagerTest.class);
        assertFalse(chat.get().isFinishing());

        // Only chat's finishing is asserted. After both are destroyed, no Home or Chat may remain
        // on the stack.
        stack.finishAllExcept(Home.class, Home.class);
        assertTrue(chat.get().isFinishing());
        chat.pause().stop().destroy();
        home.pause().stop().destroy();
        for (Activity a : stack.getActivityStack()) {
            assertFalse(a instanceof Home || a instanceof Chat);
        }
    }
}
