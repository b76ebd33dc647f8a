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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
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
 *   tap &lt;id name&gt; [text]     click the first visible view with that id (and that text)
 *   type &lt;id name&gt; &lt;text&gt;    put the text into that field
 *   back                     the back key
 *   screen                   the visible views as a text tree, with ids and texts
 *   wait &lt;ms&gt;                let that much time pass (network, delays, animations)
 *   quit
 * </pre>
 * The phone's own parts answer for it ({@link PhoneServices}, {@link Gallery}): a permission
 * request is allowed, as its user would; the camera app takes a picture or a video into the
 * output the app names; the gallery (the media store) holds four photos and a 12-second MP4 made
 * at start; pushes that the server stand-in sends to this phone's push id reach the app through
 * the push SDK stand-in. Each prints a line in parentheses when it acts.
 */
public class Phone {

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
        out.println("commands: tap <id> [text], type <id> <text>, back, screen, wait <ms>, quit");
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
                case "type":
                    type(arg(parts, 1), parts.length > 2 ? parts[2] : "");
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
                    out.println("unknown command: " + command
                            + " (tap <id> [text], type <id> <text>, back, screen, wait <ms>, quit)");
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
            entry.controller.windowFocusChanged(true);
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
        entry.controller.windowFocusChanged(true);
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
                    below.controller.windowFocusChanged(true);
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
        shadowOf(Looper.getMainLooper()).idle();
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
        return changed;
    }

    /** Lets the app run for the given time: the clock moves on, background work gets real time. */
    private void settle(long millis) throws Exception {
        long left = millis;
        while (true) {
            for (int i = 0; i < 50 && step(); i++) {
                // until nothing more opens or closes
            }
            if (left <= 0) {
                break;
            }
            long slice = Math.min(50, left);
            Thread.sleep(slice);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice));
            left -= slice;
        }
    }

    // ---- the keys ----

    private void tap(String id, String text) {
        drawFront();
        View view = find(id, text);
        if (view == null) {
            out.println("no visible view #" + id);
            return;
        }
        if (!view.isEnabled()) {
            out.println("#" + id + " is disabled");
            return;
        }
        if (!view.performClick() && !tapThrough(view)) {
            out.println("(#" + id + " does nothing on a tap)");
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

    private void type(String id, String text) {
        View view = find(id);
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

    /** The windows from the front: showing dialogs, newest first, then the top activity. */
    private List<View> windows() {
        return windows(false);
    }

    /** A showing dialog covers the screen below it: taps and typing reach the front window only. */
    private View front() {
        List<View> roots = windows(true);
        return roots.isEmpty() ? null : roots.get(0);
    }

    private List<View> windows(boolean frontOnly) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = showingDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View decor = dialogs.get(i).getWindow().peekDecorView();
            if (decor != null) {
                roots.add(decor);
                if (frontOnly) {
                    return roots;
                }
            }
        }
        Entry top = top();
        if (top != null) {
            // The whole window: some messages (TopToast) are laid over the content in the decor.
            View decor = top.activity.getWindow().peekDecorView();
            if (decor != null) {
                roots.add(decor);
            }
        }
        return roots;
    }

    private View find(String id) {
        return find(id, null);
    }

    private View find(String id, String text) {
        View front = front();
        return front == null ? null : find(front, id, text);
    }

    private static View find(View view, String id, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (id.equals(idName(view)) && (text == null
                || view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
        out.println("[" + top.activity.getClass().getName() + "]");
        StringBuilder sb = new StringBuilder();
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (i < roots.size() - 1) {
                sb.append("[dialog]\n");
            }
            dump(roots.get(i), 1, sb);
        }
        out.print(sb);
    }

    /** One line per view that has an id or a text or takes taps; its children go one deeper. */
    private static void dump(View view, int depth, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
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
        boolean shown = id != null && !isFrameworkId(view) || text != null || view.hasOnClickListeners();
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
