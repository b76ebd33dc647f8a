/*
 * Callback that a Subject invokes with itself and the payload being notified.
 */
package com.duanqu.qupai.common;

@Deprecated
public interface SubjectObserver {
    public void update(Subject subject, Object arg);
}
