/*
 * Keeps an ordered list of observers and calls each one's update with this subject and a payload,
 * in the order they were added.
 */
package com.duanqu.qupai.common;

import java.util.ArrayList;

import javax.annotation.Nonnull;

@Deprecated
public class Subject {

    private final ArrayList<SubjectObserver> _ObserverList;

    public Subject() {
        this._ObserverList = new ArrayList<SubjectObserver>();
    }

    public void addObserver(@Nonnull SubjectObserver observer) {
        if (observer == null) {
            throw new NullPointerException();
        }
        _ObserverList.add(observer);
    }

    public void notifyObservers(Object obj) {
        for (SubjectObserver observer : _ObserverList) {
            observer.update(this, obj);
        }
    }

    public void removeObserver(SubjectObserver observer) {
        // A null argument empties the whole list instead of failing; otherwise only the first
        // matching entry is removed, so an observer added twice stays registered once.
        if (observer == null) {
            _ObserverList.clear();
        } else {
            _ObserverList.remove(observer);
        }
    }
}
