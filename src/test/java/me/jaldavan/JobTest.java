package me.jaldavan;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.jaldavan.data.cache.UserSession;
import me.jaldavan.host.Phone;
import me.jaldavan.stub.server.ApiServer;

/**
 * Base of the job tests: the API server stand-in on 127.0.0.1 with the app pointed at it, and the
 * app driven from its launcher as a person would, through the host's phone (tap, type, back,
 * screen, wait), the output of each step kept for the asserts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    protected Phone phone;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @BeforeClass
    public static void startServer() {
        String base = ApiServer.start();
        System.setProperty("jaldavan.api.base", base);
        System.setProperty("jaldavan.web.base", base);
    }

    @Before
    public void loggedOut() {
        UserSession.logout();
    }

    /** Opens the launcher activity; returns the first screen. */
    protected String startApp() throws Exception {
        phone = new Phone(new ByteArrayInputStream(new byte[0]),
                new PrintStream(output, true, "UTF-8"));
        phone.start();
        return takeOutput();
    }

    /** Runs the commands one by one; returns what the phone printed for them. */
    protected String run(String... commands) {
        for (String command : commands) {
            phone.command(command);
        }
        return takeOutput();
    }

    private String takeOutput() {
        String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
        output.reset();
        return text;
    }

    /** The last SMS or voice code that the server sent to this phone number. */
    protected static String codeFor(String phoneNumber) {
        String code = null;
        Pattern pattern = Pattern.compile(Pattern.quote(phoneNumber) + " 验证码 (\\d+)");
        for (String line : ApiServer.logLines()) {
            Matcher m = pattern.matcher(line);
            if (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }

    /** The server log lines that contain the text. */
    protected static long logCount(String text) {
        List<String> lines = ApiServer.logLines();
        return lines.stream().filter(l -> l.contains(text)).count();
    }
}
