/*
 * Abstract image description: subclasses supply a URL, a width and a height.
 */
package me.jaldavan.model.bean;

public abstract class BaseImageBean {

    public abstract String getUrl();

    public abstract int getWidth();

    public abstract int getHeight();
}
