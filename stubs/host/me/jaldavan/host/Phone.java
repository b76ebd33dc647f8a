package me.jaldavan.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the phone's screen and keys. Robolectric starts no activity by itself, so this
 * keeps the app's activities as one task: it opens the launcher activity named in the manifest,
 * opens every activity the app starts (honouring the clear-task, clear-top, single-top and
 * no-history flags), closes the ones that finish and hands their results back. Then it takes
 * typed commands, one a line:
 * <pre>
 *   tap &lt;id name&gt;[:n] [text]  click the first visible view with that id (and that text); with :n the
 *                            n-th of them (1 = the first), counted as the screen lists them
 *   taptext &lt;text&gt;           click the visible view showing that text (one with no id too)
 *   tapin &lt;id name&gt;[:n] &lt;k&gt;   click the k-th item inside that view (a list row, a grid cell, an icon
 *                            with no id or text): the k-th of the innermost views in it that take taps
 *   link &lt;id name&gt; [text]     click the link in that text view covering those words (or its first link)
 *   longtap &lt;id name&gt;[:n] [text]  a long press on that view (or the row it is in)
 *   hold &lt;id name&gt;[:n] &lt;ms&gt; [off]  a finger held on that view for that long, then lifted; with off it
 *                            slides far off the view first; prints the screen as it is before lifting
 *   rate &lt;id name&gt; &lt;stars&gt;    set that rating bar, as a finger on the stars would
 *   scroll &lt;id name&gt;[:n] [up|down|end]  a finger's swipe over that list or scrolling view: one view
 *                            height down (the default) or up, or swipes down until its end; over a view
 *                            that does not scroll itself (a wheel, named by its class) a finger's swipe
 *   type &lt;id name&gt;[:n] &lt;text&gt; put the text into that field
 *   share text &lt;text&gt;        another app shares a text (ACTION_SEND) into the app
 *   share image &lt;path|uri&gt;   another app shares a picture (a file path, or a file: or content: uri)
 *   network wifi|mobile|none the phone's network changes (the system's connectivity broadcast)
 *   back                     the back key (a focusable popup or a dialog in front gets it first)
 *   screen                   the visible views as a text tree, with ids and texts, the dialogs
 *                            and popup windows over the screen after it
 *   wait &lt;ms&gt;                let that much time pass (network, delays, animations)
 *   quit
 * </pre>
 * A dialog, or a focusable popup window, takes every touch while it shows: the commands reach the
 * views in it only. A popup that does not take the focus lets touches through to the window below;
 * one of them that lands outside it closes it when it closes on outside touches. A pager's pages
 * other than the one it shows are neither shown nor reached. A view with no width or height has no
 * area a finger could touch: the screen marks it [no size] and no command reaches it. One window
 * has the focus: the newest dialog over the top activity, or else the activity; the window below
 * a dialog loses it while the dialog shows.
 * The phone's own parts answer for it ({@link PhoneServices}, {@link Gallery}): a permission
 * request is allowed, as its user would; the camera app takes a picture or a video into the
 * output the app names; the gallery (the media store) holds four photos and a 12-second MP4 made
 * at start; pushes that the server stand-in sends to this phone's push id reach the app through
 * the push SDK stand-in. Each prints a line in parentheses when it acts. The microphone, the
 * media player and the video view ({@link Microphone}, {@link Player}, {@link VideoScreen}, the
 * shadows {@link HostSession} runs with) record a clip as long as the recording, play a sound or
 * video file by the length read from it, and play the video a video view is given; the screen
 * shows what it plays ("[playing VID_0001.mp4 12s]"). The web view ({@link Browser}) loads its page
 * and the screen shows its title and text ("[page 用户协议: …]").
 */
public class Phone {

    private static final String USAGE = "tap <id>[:n] [text], taptext <text>, tapin <id>[:n] <k>, link <id> [text], "
            + "longtap <id>[:n] [text], hold <id>[:n] <ms> [off], rate <id> <stars>, scroll <id>[:n] [up|down|end], "
            + "type <id>[:n] <text>, "
            + "share text <text>, share image <path|uri>, network wifi|mobile|none, back, screen, wait <ms>, quit";

    /** How long each command lets the app run afterwards, in ms. */
    private static final long AFTER_COMMAND = 300;

    private final BufferedReader in;
    private final PrintStream out;
    private final List<Entry> stack = new ArrayList<>();
    private Application app;
    /** Any activity the app had; the started-activity list it reads is the app's. */
    private Activity anyActivity;
    private int toastsSeen;
    /** The phone's own parts: permission dialog, camera, gallery, push delivery. */
    private PhoneServices services;
    /** The window with the focus: an activity's Entry or a Dialog. */
    private Object focused;

    /** One activity of the task. */
    private static final class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Entry caller;
        int requestCode = -1;
        boolean resumed;
        boolean stopped;
        boolean noHistory;
    }

    public Phone(InputStream in, PrintStream out) {
        this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        this.out = out;
    }

    public void run() throws Exception {
        start();
        out.println("commands: " + USAGE);
        out.flush();

        String line;
        while ((line = in.readLine()) != null) {
            if (!command(line)) {
                break;
            }
        }
    }

    /** Opens the launcher activity named in the manifest and prints the first screen. */
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The screen's frames come 60 a second as the clock reaches them (Robolectric would run an
        // animation's frames at once and move the clock on past its end: seconds, for a repeating one).
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        services = PhoneServices.install(app, out);
        Intent launch = launcherIntent();
        out.println("launch " + launch.getComponent().getClassName());
        launch(launch, -1);
        settle(AFTER_COMMAND);
        printToasts();
        printScreen();
    }

    /** The activity in front, or null when the app has no screen left. */
    public Activity current() {
        return stack.isEmpty() ? null : top().activity;
    }

    /** Runs one typed command; false after "quit". */
    public boolean command(String line) {
        line = line.trim();
        if (line.isEmpty()) {
            return true;
        }
        String[] parts = line.split("\\s+", 3);
        String command = parts[0];
        if (command.equals("quit")) {
            return false;
        }
        try {
            switch (command) {
                case "tap":
                    tap(arg(parts, 1), parts.length > 2 ? parts[2] : null);
                    settle(AFTER_COMMAND);
                    break;
                case "taptext":
                    tapText(line.substring(command.length()).trim());
                    settle(AFTER_COMMAND);
                    break;
                case "tapin":
                    tapIn(arg(parts, 1), Integer.parseInt(arg(parts, 2)));
                    settle(AFTER_COMMAND);
                    break;
                case "link":
                    link(arg(parts, 1), parts.length > 2 ? parts[2] : null);
                    settle(AFTER_COMMAND);
                    break;
                case "longtap":
                    longTap(arg(parts, 1), parts.length > 2 ? parts[2] : null);
                    settle(AFTER_COMMAND);
                    break;
                case "hold": {
                    String[] hold = line.split("\\s+");
                    hold(arg(hold, 1), Long.parseLong(arg(hold, 2)), hold.length > 3 && hold[3].equals("off"));
                    settle(AFTER_COMMAND);
                    break;
                }
                case "rate":
                    rate(arg(parts, 1), Float.parseFloat(arg(parts, 2)));
                    settle(AFTER_COMMAND);
                    break;
                case "scroll":
                    scroll(arg(parts, 1), parts.length > 2 ? parts[2] : "down");
                    settle(AFTER_COMMAND);
                    break;
                case "type":
                    type(arg(parts, 1), parts.length > 2 ? parts[2] : "");
                    settle(AFTER_COMMAND);
                    break;
                case "share":
                    share(arg(parts, 1), arg(parts, 2));
                    settle(AFTER_COMMAND);
                    break;
                case "network":
                    network(arg(parts, 1));
                    settle(AFTER_COMMAND);
                    break;
                case "back":
                    back();
                    settle(AFTER_COMMAND);
                    break;
                case "screen":
                    settle(0);
                    printScreen();
                    break;
                case "wait":
                    settle(Long.parseLong(arg(parts, 1)));
                    break;
                default:
                    out.println("unknown command: " + command + " (" + USAGE + ")");
            }
        } catch (Exception e) {
            out.println("error: " + e);
            e.printStackTrace(out);
        }
        printToasts();
        if (stack.isEmpty()) {
            out.println("(the app has no screen left)");
        }
        out.println("ok");
        out.flush();
        return true;
    }

    private static String arg(String[] parts, int index) {
        if (parts.length <= index) {
            throw new IllegalArgumentException("missing argument");
        }
        return parts[index];
    }

    private Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        ActivityInfo info = found.get(0).activityInfo;
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(info.packageName, info.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    // ---- the task ----

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private int indexOfClass(String className) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).activity.getClass().getName().equals(className)) {
                return i;
            }
        }
        return -1;
    }

    private void launch(Intent intent, int requestCode) throws Exception {
        String className = null;
        if (intent.getComponent() != null) {
            className = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null
                    && app.getPackageName().equals(info.activityInfo.packageName)) {
                className = info.activityInfo.name;
            }
        }
        if (className == null) {
            if (services.answer(top() == null ? null : top().activity, intent, requestCode)) {
                return;
            }
            out.println("(an outside app was asked for: " + intent + ")");
            return;
        }
        int flags = intent.getFlags();
        Entry caller = top();

        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!stack.isEmpty()) {
                close(top(), false);
            }
            caller = null;
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int index = indexOfClass(className);
            if (index >= 0) {
                while (stack.size() > index + 1) {
                    close(top(), false);
                }
                Entry existing = top();
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    bringBack(existing, intent);
                    return;
                }
                close(existing, false);
                caller = top();
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && caller != null
                && caller.activity.getClass().getName().equals(className)) {
            bringBack(caller, intent);
            return;
        }

        if (caller != null && caller.resumed) {
            caller.controller.pause();
            caller.resumed = false;
        }
        Class<? extends Activity> cls = Class.forName(className).asSubclass(Activity.class);
        Entry entry = new Entry();
        entry.controller = Robolectric.buildActivity(cls, intent);
        entry.activity = entry.controller.get();
        entry.caller = caller;
        entry.requestCode = requestCode;
        entry.noHistory = (flags & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0;
        anyActivity = entry.activity;
        stack.add(entry);
        try {
            entry.controller.setup();
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        } catch (RuntimeException e) {
            // A screen that crashes while opening is dropped; the one below stays in front.
            stack.remove(entry);
            out.println("(" + cls.getSimpleName() + " crashed while opening: " + e + ")");
            e.printStackTrace(out);
            if (caller != null && stack.contains(caller) && !caller.resumed) {
                caller.controller.resume();
                caller.resumed = true;
            }
            return;
        }
        entry.resumed = true;
        if (!entry.activity.isFinishing()) {
            focus(entry);
        }
        if (caller != null && stack.contains(caller) && !caller.stopped) {
            caller.controller.stop();
            caller.stopped = true;
            if (caller.noHistory) {
                caller.activity.finish();
            }
        }
    }

    /** An activity already in the task gets the new intent and comes to the front. */
    private void bringBack(Entry entry, Intent intent) {
        if (entry.stopped) {
            entry.controller.restart();
            entry.stopped = false;
        }
        if (entry.resumed) {
            entry.controller.pause();
            entry.resumed = false;
        }
        entry.controller.newIntent(intent);
        entry.controller.resume();
        entry.resumed = true;
        focus(entry);
    }

    /** Takes the activity off the task; the one below comes back, with the result if it asked. */
    private void close(Entry entry, boolean giveResult) {
        boolean wasTop = entry == top();
        stack.remove(entry);
        try {
            if (entry.resumed) {
                entry.controller.pause();
                entry.resumed = false;
            }
        } catch (RuntimeException e) {
            out.println("(while pausing " + name(entry) + ": " + e + ")");
        }
        if (wasTop && giveResult && !stack.isEmpty()) {
            Entry below = top();
            try {
                if (below.stopped) {
                    below.controller.restart();
                    below.stopped = false;
                }
                if (entry.requestCode >= 0 && entry.caller == below) {
                    ShadowActivity shadow = shadowOf(entry.activity);
                    shadowOf(below.activity).callOnActivityResult(entry.requestCode,
                            shadow.getResultCode(), shadow.getResultIntent());
                }
                if (!below.resumed && !below.activity.isFinishing()) {
                    below.controller.resume();
                    below.resumed = true;
                    focus(below);
                }
            } catch (RuntimeException e) {
                out.println("(while bringing back " + name(below) + ": " + e + ")");
            }
        }
        try {
            if (!entry.stopped) {
                entry.controller.stop();
                entry.stopped = true;
            }
            entry.controller.destroy();
            // As the system does, the windows it still shows (its dialogs) go with it.
            WindowManagerGlobal.getInstance().closeAll(entry.activity.getActivityToken(), null, null);
        } catch (RuntimeException e) {
            out.println("(while closing " + name(entry) + ": " + e + ")");
        }
    }

    private static String name(Entry entry) {
        return entry.activity.getClass().getSimpleName();
    }

    /** Runs the main thread's due work, then opens and closes what the app asked for. */
    private boolean step() throws Exception {
        services.deliverPushes();
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        boolean changed = false;
        if (anyActivity != null) {
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(anyActivity).getNextStartedActivityForResult()) != null) {
                launch(started.intent, started.requestCode);
                changed = true;
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i < stack.size() && stack.get(i).activity.isFinishing()) {
                close(stack.get(i), true);
                changed = true;
            }
        }
        Dialog dialog = topDialog();
        focus(dialog != null ? dialog : top());
        return changed;
    }

    /** Gives the window focus to that window (an Entry or a Dialog); the one that had it loses it. */
    private void focus(Object window) {
        // a dialog takes the focus once its window is laid out (at its first frame)
        if (window == focused || window instanceof Dialog
                && ((Dialog) window).getWindow().getDecorView().getViewRootImpl() == null) {
            return;
        }
        Object had = focused;
        focused = window;
        if (had instanceof Entry && stack.contains(had) && !((Entry) had).activity.isFinishing()) {
            ((Entry) had).controller.windowFocusChanged(false);
        } else if (had instanceof Dialog && ((Dialog) had).isShowing()) {
            windowFocus((Dialog) had, false);
        }
        if (window instanceof Entry) {
            ((Entry) window).controller.windowFocusChanged(true);
        } else if (window instanceof Dialog) {
            windowFocus((Dialog) window, true);
        }
    }

    private static void windowFocus(Dialog dialog, boolean hasFocus) {
        ViewRootImpl root = dialog.getWindow().getDecorView().getViewRootImpl();
        if (root != null) {
            ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(hasFocus);
        }
    }

    /** Lets the app run for the given time: the clock moves on, background work gets real time. */
    private void settle(long millis) throws Exception {
        long end = SystemClock.uptimeMillis() + millis;
        while (true) {
            for (int i = 0; i < 50 && step(); i++) {
                // until nothing more opens or closes
            }
            long left = end - SystemClock.uptimeMillis();
            if (left <= 0) {
                break;
            }
            long slice = Math.min(50, left);
            Thread.sleep(slice);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice));
        }
    }

    // ---- the keys ----

    private void tap(String target, String text) {
        drawFront();
        press(reach(target, text), "#" + target);
    }

    /** A finger's tap on the view (named as the messages name it), or what stops it. */
    private void press(View view, String name) {
        if (view == null) {
            out.println("no visible view " + name);
            return;
        }
        if (!view.isEnabled()) {
            out.println(name + " is disabled");
            return;
        }
        if (!view.performClick() && !touchTap(view) && !tapThrough(view)) {
            out.println("(" + name + " does nothing on a tap)");
        }
    }

    /** Draws the front window once, as the screen shows it before a finger acts on it. */
    private void drawFront() {
        View front = front();
        if (front != null && front.getWidth() > 0 && front.getHeight() > 0) {
            try {
                front.draw(new Canvas(Bitmap.createBitmap(front.getWidth(), front.getHeight(),
                        Bitmap.Config.ARGB_8888)));
            } catch (RuntimeException e) {
                out.println("error while drawing: " + e);
                e.printStackTrace(out);
            }
        }
    }

    /** A finger's touch, down and up, on a picture that takes it itself (a zoomable one). */
    private static boolean touchTap(View view) {
        long down = SystemClock.uptimeMillis();
        if (!(view instanceof ImageView) || !touch(view, down, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f)) {
            return false;
        }
        touch(view, down, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
        return true;
    }

    /**
     * A tap on a view that takes none goes to the nearest parent that does, as a finger would:
     * a clickable parent, or the list whose row it is in.
     */
    private static boolean tapThrough(View view) {
        View child = view;
        for (ViewParent p = view.getParent(); p instanceof View; child = (View) p, p = p.getParent()) {
            if (((View) p).hasOnClickListeners()) {
                return ((View) p).performClick();
            }
            if (p instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p;
                int position = list.getPositionForView(child);
                return position != AdapterView.INVALID_POSITION
                        && list.performItemClick(child, position, list.getItemIdAtPosition(position));
            }
        }
        return false;
    }

    /** The view with that id in the front window as drawn, or null, saying so. */
    private View reachDrawn(String target) {
        drawFront();
        View view = reach(target, null);
        if (view == null) {
            out.println("no visible view #" + target);
        }
        return view;
    }

    /** A tap on the view showing the text, whether it has an id or not. */
    private void tapText(String text) {
        drawFront();
        press(reach(null, text, 1), "\"" + text + "\"");
    }

    /**
     * A tap on the k-th item inside the view with that id (1 = the first, as the screen lists
     * them): the k-th of the innermost views in it that take taps, a row of a list, a cell of a
     * grid, an icon with neither id nor text.
     */
    private void tapIn(String target, int k) {
        View group = reachDrawn(target);
        if (group == null) {
            return;
        }
        List<View> items = new ArrayList<>();
        if (group instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) {
                items(((ViewGroup) group).getChildAt(i), items);
            }
        }
        if (k < 1 || k > items.size()) {
            out.println("(#" + target + " holds " + items.size() + " items that take taps)");
            return;
        }
        press(items.get(k - 1), "item " + k + " of #" + target);
    }

    /**
     * The visible views that take taps (a click listener, or a row of a list) and hold none that
     * do, in screen order; true when it found one.
     */
    private static boolean items(View view, List<View> items) {
        if (view.getVisibility() != View.VISIBLE || offScreen(view)) {
            return false;
        }
        boolean inner = false;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                inner |= items(group.getChildAt(i), items);
            }
        }
        if (!inner && !noSize(view) && (view.hasOnClickListeners() || view.getParent() instanceof AdapterView)) {
            items.add(view);
            return true;
        }
        return inner;
    }

    /** A tap on the words of a link inside a text: the clickable span that covers them. */
    private void link(String target, String words) {
        drawFront();
        View view = reach(target, null);
        if (!(view instanceof TextView)) {
            out.println(view == null ? "no visible view #" + target : "#" + target + " shows no text");
            return;
        }
        TextView textView = (TextView) view;
        CharSequence text = textView.getText();
        if (!(text instanceof Spanned)) {
            out.println("(#" + target + " has no link)");
            return;
        }
        Spanned spanned = (Spanned) text;
        String plain = spanned.toString();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            String covered = plain.substring(spanned.getSpanStart(span), spanned.getSpanEnd(span));
            if (words == null || covered.contains(words) || words.contains(covered) && !covered.isEmpty()) {
                span.onClick(textView);
                return;
            }
        }
        out.println("(#" + target + " has no link" + (words == null ? "" : " on \"" + words + "\"") + ")");
    }

    /** A long press: on the view, or on the nearest one holding it that takes long presses (a list row). */
    private void longTap(String target, String text) {
        drawFront();
        View view = reach(target, text);
        if (view == null) {
            out.println("no visible view #" + target);
            return;
        }
        View child = view;
        for (View v = view; v != null; child = v, v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isLongClickable()) {
                if (!v.performLongClick()) {
                    out.println("(#" + target + " does nothing on a long press)");
                }
                return;
            }
            if (v instanceof AdapterView && v != view) {
                AdapterView<?> list = (AdapterView<?>) v;
                int position = list.getPositionForView(child);
                if (position != AdapterView.INVALID_POSITION && list.getOnItemLongClickListener() != null
                        && list.getOnItemLongClickListener().onItemLongClick(list, child, position,
                        list.getItemIdAtPosition(position))) {
                    return;
                }
                break;
            }
        }
        out.println("(#" + target + " does nothing on a long press)");
    }

    /**
     * A finger put on the middle of the view, held while the given time passes, with off slid far
     * above it, then lifted; the screen is printed as it shows just before the finger lifts.
     */
    private void hold(String target, long millis, boolean off) throws Exception {
        View view = reachDrawn(target);
        if (view == null) {
            return;
        }
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x, y);
        settle(millis);
        if (off) {
            y = -view.getHeight() - view.getResources().getDisplayMetrics().heightPixels / 4f;
            touch(view, down, MotionEvent.ACTION_MOVE, x, y);
            settle(0);
        }
        out.println("(held " + millis + " ms" + (off ? ", slid off" : "") + "; before letting go:)");
        printScreen();
        touch(view, down, MotionEvent.ACTION_UP, x, y);
    }

    private static boolean touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        boolean taken = view.dispatchTouchEvent(event);
        event.recycle();
        return taken;
    }

    /** Sets a rating bar to that many stars, as from the person's finger. */
    private void rate(String target, float stars) {
        drawFront();
        View view = reach(target, null);
        if (!(view instanceof RatingBar)) {
            out.println(view == null ? "no visible view #" + target : "#" + target + " is no rating bar");
            return;
        }
        RatingBar bar = (RatingBar) view;
        if (!bar.isEnabled() || bar.isIndicator()) {
            out.println("#" + target + " takes no rating");
            return;
        }
        bar.setRating(stars);
        out.println("(#" + target + ": " + bar.getRating() + " of " + bar.getNumStars() + ")");
    }

    /**
     * Swipes over a list or scrolling view: one of its heights up or down, or down to its end.
     * Over a view that does not scroll itself (a wheel picker, which has no id: named by its class,
     * WheelPicker:2 the second) it is a finger's swipe of its height, and then the time it takes
     * to come to rest.
     */
    private void scroll(String target, String how) throws Exception {
        drawFront();
        View view = reach(target, null);
        if (view == null && (view = reachKind(target)) == null) {
            out.println("no visible view #" + target);
            return;
        }
        int step = how.equals("up") ? -view.getHeight() : view.getHeight();
        if (!(view instanceof ViewGroup) && !view.canScrollVertically(1) && !view.canScrollVertically(-1)) {
            swipe(view, step);
            return;
        }
        for (int i = 0; i < (how.equals("end") ? 200 : 1); i++) {
            if (!view.canScrollVertically(step)) {
                if (i == 0) {
                    out.println("(#" + target + " scrolls no further)");
                }
                break;
            }
            if (view instanceof AbsListView) {
                ((AbsListView) view).scrollListBy(step);
            } else {
                view.scrollBy(0, step);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A finger put on the view, moved up by that distance (down when negative) over 160 ms and
     * lifted; then the app runs until no more comes from its fling (a wheel turns on a timer).
     */
    private void swipe(View view, int distance) throws Exception {
        float x = view.getWidth() / 2f;
        float y = (view.getHeight() + distance) / 2f;
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            y -= distance / 10f;
            touch(view, down, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(view, down, MotionEvent.ACTION_UP, x, y);
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                break;
            }
            step();
            drawFront();
        }
        drawFront();
    }

    /** The n-th visible view of that class (its simple name) that has no id, as reach finds one. */
    private View reachKind(String target) {
        for (View root : windows()) {
            List<View> found = new ArrayList<>();
            findKind(root, idOf(target), found);
            if (found.size() >= nthOf(target)) {
                return found.get(nthOf(target) - 1);
            }
            if (isModal(root)) {
                break;
            }
        }
        return null;
    }

    private static void findKind(View view, String kind, List<View> found) {
        if (view.getVisibility() != View.VISIBLE || offScreen(view)) {
            return;
        }
        if (view.getId() == View.NO_ID && view.getClass().getSimpleName().equals(kind)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findKind(((ViewGroup) view).getChildAt(i), kind, found);
            }
        }
    }

    private void type(String id, String text) {
        View view = reach(id, null);
        if (!(view instanceof TextView)) {
            out.println(view == null ? "no visible view #" + id : "#" + id + " takes no text");
            return;
        }
        TextView field = (TextView) view;
        field.requestFocus();
        field.setText(text);
        if (field instanceof EditText) {
            ((EditText) field).setSelection(field.length());
        }
    }

    private void back() {
        View front = front();
        if (front != null && isPopup(front) && isFocusable(front)) {
            // The popup has the key focus: its window takes the key and closes.
            long now = SystemClock.uptimeMillis();
            front.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
            front.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
            return;
        }
        Dialog dialog = topDialog();
        if (dialog != null) {
            dialog.onBackPressed();
            return;
        }
        Entry top = top();
        if (top != null) {
            top.activity.onBackPressed();
        }
    }

    // ---- what the system and other apps hand the app ----

    /** Another app shares a text or a picture: the app's activity for ACTION_SEND opens on the task. */
    private void share(String kind, String what) throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND);
        if (kind.equals("text")) {
            send.setType("text/plain").putExtra(Intent.EXTRA_TEXT, what);
        } else if (kind.equals("image")) {
            Uri uri;
            String type;
            if (what.startsWith("content:")) {
                uri = Uri.parse(what);
                type = app.getContentResolver().getType(uri);
            } else {
                File file = new File(what.startsWith("file:") ? Uri.parse(what).getPath() : what);
                if (!file.isFile()) {
                    out.println("no file " + file);
                    return;
                }
                uri = Uri.fromFile(file);
                type = URLConnection.guessContentTypeFromName(file.getName());
            }
            send.setType(type != null && type.startsWith("image/") ? type : "image/*")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            out.println("share text <text> or share image <path or uri>");
            return;
        }
        launch(send, -1);
    }

    /** The phone's network changes: the connectivity state, then the system's broadcast of it. */
    private void network(String kind) {
        if (!kind.equals("wifi") && !kind.equals("mobile") && !kind.equals("none")) {
            out.println("network wifi, network mobile or network none");
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = networkInfo(ConnectivityManager.TYPE_WIFI, kind.equals("wifi"));
        NetworkInfo mobile = networkInfo(ConnectivityManager.TYPE_MOBILE, kind.equals("mobile"));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(manager).setActiveNetworkInfo(kind.equals("wifi") ? wifi : kind.equals("mobile") ? mobile : null);
        Intent changed = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (kind.equals("none")) {
            changed.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        }
        app.sendBroadcast(changed);
    }

    private static NetworkInfo networkInfo(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    // ---- the screen ----

    /** The dialogs showing over the top activity, oldest first. */
    private List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        Entry top = top();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Activity owner = activityOf(dialog.getContext());
            if (dialog.isShowing() && (owner == null || top != null && owner == top.activity)) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private Dialog topDialog() {
        List<Dialog> showing = showingDialogs();
        return showing.isEmpty() ? null : showing.get(showing.size() - 1);
    }

    /** Every window the phone shows, in the order they were added (the newest last). */
    private static List<View> windowRoots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null) {
                roots.add(root);
            }
        }
        return roots;
    }

    private static boolean isPopup(View root) {
        return root.getClass().getName().startsWith(PopupWindow.class.getName() + "$");
    }

    private static int windowFlags(View root) {
        ViewGroup.LayoutParams params = root.getLayoutParams();
        return params instanceof WindowManager.LayoutParams ? ((WindowManager.LayoutParams) params).flags : 0;
    }

    private static boolean isFocusable(View root) {
        return (windowFlags(root) & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
    }

    /** A window that takes every touch while it shows (a dialog, a focusable popup): none reach below it. */
    private static boolean isModal(View root) {
        int flags = windowFlags(root);
        return !isPopup(root) || (flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0
                && (flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0;
    }

    /** The windows from the front: dialogs and popup windows, newest first, then the top activity. */
    private List<View> windows() {
        List<View> over = new ArrayList<>();
        for (Dialog dialog : showingDialogs()) {
            View decor = dialog.getWindow().peekDecorView();
            if (decor != null) {
                over.add(decor);
            }
        }
        Entry top = top();
        List<View> all = windowRoots();
        for (View root : all) {
            if (isPopup(root) && root.getVisibility() == View.VISIBLE && top != null
                    && activityOf(root.getContext()) == top.activity) {
                over.add(root);
            }
        }
        // Newest first, as the window manager added them (a dialog it does not list stays in front).
        over.sort((a, b) -> Integer.compare(order(all, b), order(all, a)));
        if (top != null) {
            // The whole window: some messages (TopToast) are laid over the content in the decor.
            View decor = top.activity.getWindow().peekDecorView();
            if (decor != null) {
                over.add(decor);
            }
        }
        return over;
    }

    private static int order(List<View> all, View root) {
        int index = all.indexOf(root);
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    /** The window in front, that a finger reaches first. */
    private View front() {
        List<View> roots = windows();
        return roots.isEmpty() ? null : roots.get(0);
    }

    /**
     * The view a finger reaches: target is an id name, with ":n" the n-th of that id. A finger
     * that passes a popup letting touches through closes it when it closes on outside touches.
     */
    private View reach(String target, String text) {
        return reach(idOf(target), text, nthOf(target));
    }

    private static String idOf(String target) {
        int colon = target.lastIndexOf(':');
        return colon > 0 && target.substring(colon + 1).matches("\\d+") ? target.substring(0, colon) : target;
    }

    private static int nthOf(String target) {
        int colon = target.lastIndexOf(':');
        return colon > 0 && target.substring(colon + 1).matches("\\d+")
                ? Math.max(1, Integer.parseInt(target.substring(colon + 1))) : 1;
    }

    /**
     * The nth visible view with that id (any id when null) and that text (any when null), in the
     * front window, or below it when the windows in front let touches through.
     */
    private View reach(String id, String text, int nth) {
        List<View> passed = new ArrayList<>();
        for (View root : windows()) {
            List<View> found = new ArrayList<>();
            find(root, id, text, found);
            if (found.size() >= nth) {
                for (View popup : passed) {
                    if ((windowFlags(popup) & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0) {
                        touch(popup, SystemClock.uptimeMillis(), MotionEvent.ACTION_OUTSIDE, 0, 0);
                    }
                }
                View view = found.get(nth - 1);
                if (noSize(view)) {
                    // No area on the screen: no finger can touch it.
                    out.println("(" + (id != null ? "#" + id : "\"" + text + "\"") + " has no size on the screen)");
                    return null;
                }
                return view;
            }
            if (isModal(root)) {
                return null;
            }
            passed.add(root);
        }
        return null;
    }

    private static void find(View view, String id, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE || offScreen(view)) {
            return;
        }
        if ((id == null || id.equals(idName(view))) && (text == null
                || view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText())))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                find(group.getChildAt(i), id, text, found);
            }
        }
    }

    private static boolean noSize(View view) {
        return view.getWidth() == 0 || view.getHeight() == 0;
    }

    /** A page of a pager other than the one it shows: neither on the screen nor under a finger. */
    private static boolean offScreen(View view) {
        if (!(view.getParent() instanceof ViewPager)) {
            return false;
        }
        ViewPager pager = (ViewPager) view.getParent();
        int left = pager.getScrollX();
        return pager.getWidth() > 0 && (view.getRight() <= left || view.getLeft() >= left + pager.getWidth());
    }

    private static String idName(View view) {
        int id = view.getId();
        if (id == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static boolean isFrameworkId(View view) {
        try {
            return "android".equals(view.getResources().getResourcePackageName(view.getId()));
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    private void printScreen() {
        Entry top = top();
        if (top == null) {
            out.println("[no screen]");
            return;
        }
        drawFront();
        out.println("[" + top.activity.getClass().getName() + "]");
        StringBuilder sb = new StringBuilder();
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (i < roots.size() - 1) {
                sb.append(isPopup(roots.get(i)) ? "[popup]\n" : "[dialog]\n");
            }
            dump(roots.get(i), 1, sb);
        }
        out.print(sb);
    }

    /** A view of the app's own that takes a finger's drag itself (a wheel): neither a group nor a text. */
    private static boolean turns(View view) {
        try {
            return !(view instanceof ViewGroup) && !(view instanceof TextView) && !view.getClass()
                    .getMethod("onTouchEvent", MotionEvent.class).getDeclaringClass().getName().startsWith("android.");
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** One line per view that has an id or a text or takes taps or drags; its children go one deeper. */
    private static void dump(View view, int depth, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE || offScreen(view)) {
            return;
        }
        String id = idName(view);
        String text = null;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) {
                text = "\"" + t.toString().replace("\n", "\\n") + "\"";
            } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "(hint \"" + ((EditText) view).getHint() + "\")";
            }
        }
        // The framework's own frame views (decor, content, bar backgrounds) are left out.
        boolean shown = id != null && !isFrameworkId(view) || text != null || view.hasOnClickListeners() || turns(view);
        int childDepth = depth;
        if (shown) {
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
            sb.append(view.getClass().getSimpleName());
            if (id != null) {
                sb.append(" #").append(id);
            }
            if (text != null) {
                sb.append(' ').append(text);
            }
            if (view instanceof Checkable && ((Checkable) view).isChecked()) {
                sb.append(" [checked]");
            }
            if (!view.isEnabled()) {
                sb.append(" [disabled]");
            }
            if (view instanceof VideoView && Shadow.extract(view) instanceof VideoScreen
                    && ((VideoScreen) Shadow.extract(view)).state() != null) {
                sb.append(' ').append(((VideoScreen) Shadow.extract(view)).state());
            }
            if (Shadow.extract(view) instanceof Browser && ((Browser) Shadow.extract(view)).state() != null) {
                sb.append(' ').append(((Browser) Shadow.extract(view)).state());
            }
            if (noSize(view)) {
                sb.append(" [no size]");
            }
            sb.append('\n');
            childDepth = depth + 1;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), childDepth, sb);
            }
        }
    }

    private void printToasts() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            Toast toast = toasts.get(i);
            StringBuilder text = new StringBuilder();
            if (toast.getView() != null) {
                collectTexts(toast.getView(), text);
            } else if (i == toasts.size() - 1 && ShadowToast.getTextOfLatestToast() != null) {
                text.append(ShadowToast.getTextOfLatestToast());
            }
            out.println("[toast] " + text.toString().trim());
        }
        toastsSeen = toasts.size();
    }

    private static void collectTexts(View view, StringBuilder sb) {
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), sb);
            }
        }
    }
}
