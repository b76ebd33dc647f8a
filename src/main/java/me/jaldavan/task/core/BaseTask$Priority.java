/*
 * Source-only annotation with no members, discarded after compilation.
 */
package me.jaldavan.task.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface BaseTask$Priority {
}
