package me.jaldavan.widget.svg;

/**
 * Path data of the pull-to-refresh mark, in a 151 x 35 viewport. The brand mark is missing from
 * the tree; this is a plain placeholder: one rounded bar.
 */
public final class SvgPathCache {

    public static final String[] svgPaths = {
            "M17.5,0 L133.5,0 A17.5,17.5 0 0 1 133.5,35 L17.5,35 A17.5,17.5 0 0 1 17.5,0 Z"
    };

    private SvgPathCache() {
    }
}
