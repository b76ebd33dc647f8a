package com.duanqu.qupai.engine.session;

import android.app.Activity;
import android.content.Context;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.json.base.JsonMapperBase;
import com.duanqu.qupai.model2.ProjectClient;
import com.duanqu.qupai.tracking.Tracker2;

/**
 * Stands in for the Qupai SDK's engine session: what a recording session offers its screens
 * (assets, project workspace, JSON support, settings and trackers).
 */
public abstract class SessionClient {

    public abstract int getTheme();

    public abstract AssetRepository getAssetRepository();

    public abstract Class<? extends SessionClientCreator> getCreator();

    public abstract ProjectClient createWorkspace(Context context);

    public abstract JsonMapperBase getJSONSupport();

    public abstract SessionInfo getCreateInfo();

    /**
     * A tracker whose hooks do nothing; the session sends no usage events of its own.
     */
    public Tracker2 createTracker(Activity activity) {
        return new Tracker2();
    }
}
