package me.jaldavan.ui.activity;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import me.jaldavan.App;
import me.jaldavan.JobTest;
import me.jaldavan.api.PaymentApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.stub.server.ApiServer;

/** Jobs 18-31: meeting people. */
public class MeetJobsTest extends JobTest {

    @Test
    public void explore() throws Exception {
        verifiedMember("13900000101");
        System.out.println(startApp());
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("/tmp/meet_cmds.txt"))) {
            if (line.startsWith("#")) continue;
            if (line.startsWith("text ")) { System.out.println(tapText(line.substring(5))); continue; }
            System.out.println(">> " + line);
            System.out.println(run(line));
        }
    }

    /** A finger on a label that has no id (a tab title): clicks the visible text view with that text. */
    private String tapText(String text) {
        android.view.View v = findText(phone.current().getWindow().getDecorView(), text);
        if (v == null) {
            return "no text " + text;
        }
        v.performClick();
        return run("wait 300");
    }

    private static android.view.View findText(android.view.View v, String text) {
        if (v.getVisibility() != android.view.View.VISIBLE) {
            return null;
        }
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View f = findText(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
