package com.duanqu.qupai.common;

/**
 * Stands in for the Qupai SDK's precondition checks: each failed check throws an
 * AssertionError.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static void assertNotNull(Object o) {
        if (o == null) {
            throw new AssertionError("expected not null");
        }
    }

    public static void assertNull(Object o) {
        if (o != null) {
            throw new AssertionError("expected null: " + o);
        }
    }

    public static void assertTrue(boolean value) {
        if (!value) {
            throw new AssertionError("expected true");
        }
    }

    public static void assertFalse(boolean value) {
        if (value) {
            throw new AssertionError("expected false");
        }
    }

    public static void assertEquals(long expected, long actual) {
        if (expected != actual) {
            throw new AssertionError("expected " + expected + " but was " + actual);
        }
    }

    public static void assertSame(Object expected, Object actual) {
        if (expected != actual) {
            throw new AssertionError("expected same object: " + expected + " but was " + actual);
        }
    }

    /**
     * Passes when a is strictly greater than b.
     */
    public static void assertGreaterThan(long a, long b) {
        if (a <= b) {
            throw new AssertionError("expected " + a + " > " + b);
        }
    }

    /**
     * Never returns; the return type lets callers write "return Preconditions.fail();".
     */
    public static <T> T fail() {
        throw new AssertionError();
    }
}
