/*
 * Names the image encodings JPG, PNG and GIF, with UNKNOWN otherwise.
 */
package me.jaldavan.loader;

public enum Format {
    JPG, PNG, GIF, UNKNOWN
}
