package com.duanqu.qupai.engine.session;

import android.content.Context;

/**
 * Stands in for the Qupai SDK's session factory: builds the session client for the given
 * settings.
 */
public abstract class SessionClientCreator {

    public abstract SessionClient createSessionClient(Context context, SessionInfo createInfo);
}
