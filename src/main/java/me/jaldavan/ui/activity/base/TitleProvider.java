package me.jaldavan.ui.activity.base;

/**
 * Supplies the text an activity uses as its title.
 */
public interface TitleProvider {
    String getTitle();
}
