package me.jaldavan.ui.activity.base;

/**
 * Supplies the text an activity uses as its page title; null when it has none.
 */
public interface TitleProvider {
    default String getPageTitle() {
        return null;
    }
}
