/*
 * Maps each PullToFlingLayout attribute to its position in the styleable array used by
 * obtainStyledAttributes.
 */
package com.allaren.widget.layout;

public final class ResourceIds {

    /**
     * Attributes that can be used with a PullToFlingLayout
     */
    public static final class Styleable {
        /**
         * Each constant is a position in the array below, so reordering either one must keep them
         * matched.
         */
        public static final int PullToFlingLayout_ptf_exercise_minimum_velocit = 0;
        public static final int PullToFlingLayout_ptf_minimum_velocit = 1;
        public static final int PullToFlingLayout_ptf_orientation = 2;
        public static final int PullToFlingLayout_ptf_trigger_distance = 3;
        public static final int[] PullToFlingLayout = {
                2130968898,
                2130968899,
                2130968900,
                2130968901
        };
    }

}
