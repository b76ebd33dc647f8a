/*
 * Empty page change listener; subclasses override only the page callbacks they need.
 */
package me.jaldavan.util.helper;

import android.support.v4.view.ViewPager;

public class PageSelectListener extends ViewPager.SimpleOnPageChangeListener {
}
