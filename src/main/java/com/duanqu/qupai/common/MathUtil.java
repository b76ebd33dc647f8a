/*
 * Small numeric helpers: clamping, power-of-two alignment, a zero-mean Gaussian density and the
 * sign of a long.
 */
package com.duanqu.qupai.common;

public class MathUtil {

    public static float clamp(float val, float min, float max) {
        return Math.min(Math.max(val, min), max);
    }

    /**
     * Rounds v up to a multiple of mod, which must be a power of two; align2(13, 8) gives (20 &
     * ~7) = 16.
     */
    public static int align2(int v, int mod) {
        return (v + mod - 1) & (~(mod - 1));
    }

    public static double gaussian(double sigma, double x) {
        return 1.0 / (Math.sqrt(2.0 * Math.PI) * sigma) * Math.exp(-(x * x) / (2.0 * sigma * sigma));
    }

    public static int signum(long x) {
        if(x == 0L) {
            return 0;
        } else {
            return x < 0L ? -1 : 1;
        }
    }
}
