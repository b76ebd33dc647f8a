package com.duanqu.qupai.common;

/**
 * Stands in for the Qupai SDK's assertion helper: a failure is an AssertionError.
 */
public final class Assert {

    private Assert() {
    }

    public static void fail() {
        throw new AssertionError();
    }

    /**
     * Never returns; the return type lets callers write "return Assert.fail(e);".
     */
    public static <T> T fail(Throwable cause) {
        throw new AssertionError(cause);
    }
}
