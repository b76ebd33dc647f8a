package me.jaldavan.app;

/**
 * Holds static switches. Only testMode can change at runtime, and only through enableTestMode.
 */
public class AppFlags {

    private static boolean flagOne;

    private static boolean flagTwo = true;

    private static boolean flagThree = true;
    private static boolean flagFour = false;

    private static boolean testMode;

    public static boolean isFlagOne() {
        return flagOne;
    }

    public static boolean isFlagTwo() {
        return flagTwo;
    }

    public static boolean isFlagThree() {
        return flagThree;
    }

    public static boolean isFlagFour() {
        return flagFour;
    }

    @Deprecated
    public static void enableTestMode() {
        testMode = true;
    }

    /**
     * The system property "jaldavan.api.base" overrides the address, e.g. to point runs and tests
     * at a local server.
     */
    public static String getApiBaseUrl() {
        // Both branches return the same address, so testMode has no effect on the result here.
        if (testMode) {
            return System.getProperty("jaldavan.api.base", "https://api.datingapp.example/");
        }

        return System.getProperty("jaldavan.api.base", "https://api.datingapp.example/");
    }

    /**
     * The GIF search service's address; the system property "jaldavan.gif.base" overrides it, e.g.
     * to point runs and tests at a local server.
     */
    public static String getGifBaseUrl() {
        return System.getProperty("jaldavan.gif.base", "http://api.giphy.com/");
    }

    /**
     * The media host (sample videos); the system property "jaldavan.cdn.base" overrides it.
     */
    public static String getCdnBaseUrl() {
        return System.getProperty("jaldavan.cdn.base", "http://cdn.example/");
    }

    /**
     * The system property "jaldavan.web.base" overrides the address.
     */
    public static String getWebBaseUrl() {
        if (testMode) {
            return System.getProperty("jaldavan.web.base", "http://www.datingapp.example/");
        }

        return System.getProperty("jaldavan.web.base", "http://www.datingapp.example/");
    }
}
