/*
 * Base for fluent fragment builders: subclasses create the fragment, and get() attaches the
 * collected _Data bundle as its arguments.
 */
package com.duanqu.qupai.dialog;

import android.app.Fragment;
import android.os.Bundle;

public abstract class FragmentBuilder {
    protected final Bundle _Data=new Bundle();

    protected abstract Fragment newInstance();

    public Fragment get(){
        final Fragment f=newInstance();
        f.setArguments(_Data);
        return f;
    }
}
