package com.duanqu.qupai.engine.session;

import android.content.Intent;

/**
 * Stands in for the Qupai SDK's session binding: puts the session factory class name and the
 * session settings into the intent that starts the recorder.
 */
public final class SessionIntentBinder {

    public static final String EXTRA_SESSION_CREATOR = "qupai.session.creator";
    public static final String EXTRA_SESSION_CREATE_INFO = "qupai.session.create_info";

    private SessionIntentBinder() {
    }

    /**
     * Returns the same intent with both extras added. A null info is stored as null.
     */
    public static Intent apply(Intent intent, Class<? extends SessionClientCreator> creator, SessionInfo info) {
        intent.putExtra(EXTRA_SESSION_CREATOR, creator.getName());
        intent.putExtra(EXTRA_SESSION_CREATE_INFO, info);
        return intent;
    }
}
