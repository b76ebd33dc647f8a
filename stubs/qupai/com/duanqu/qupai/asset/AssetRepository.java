package com.duanqu.qupai.asset;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Stands in for the Qupai SDK's asset repository: looks up effect assets and their groups, and
 * keeps the clients that watch it.
 */
public abstract class AssetRepository {

    /**
     * Asset kinds a client can ask for; ALL means every kind.
     */
    public enum AssetType {
        ALL
    }

    private final List<RepoClient> _Clients = new ArrayList<RepoClient>();

    public abstract MediaSource resolveAssetBundle(@Nonnull AssetRef ref);

    /**
     * Null when no asset matches.
     */
    public abstract Asset resolveAsset(@Nonnull AssetRef ref);

    public abstract List<? extends Asset> find(@Nonnull AssetType type);

    public abstract Asset find(@Nonnull AssetType type, long id);

    public abstract List<? extends EffectGroup> getGroupList(@Nonnull AssetType type);

    public abstract List<? extends Asset> findGroup(@Nonnull AssetType type, int groupId);

    public abstract void shareToWX(Context context, String openId, String url, String talkTitle,
            String imgUrl, int tag, long id);

    /**
     * A client attached twice is kept once.
     */
    public synchronized void attachClient(RepoClient client) {
        if (!_Clients.contains(client)) {
            _Clients.add(client);
        }
    }

    public synchronized void detachClient(RepoClient client) {
        _Clients.remove(client);
    }
}
