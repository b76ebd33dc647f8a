/*
 * Serves AssetRepository lookups from the effectList field, which is declared final with null and
 * so is null in every instance. resolveAsset and find(type) read that field, the other lookups
 * return null, shareToWX does nothing and the constructor stores neither argument.
 */
package com.duanqu.qupai.asset;

import android.content.Context;
import android.content.res.AssetManager;

import com.duanqu.qupai.json.base.JsonMapperBase;

import java.util.List;

import javax.annotation.Nonnull;

public class AssetManagerRepository extends AssetRepository {

    private final List<? extends Asset> effectList = null;
    public AssetManagerRepository(AssetManager assetManager, JsonMapperBase jsonMapper) {

    }

    @Override
    public MediaSource resolveAssetBundle(@Nonnull AssetRef ref) {
        return null;
    }

    @Override
    public Asset resolveAsset(@Nonnull AssetRef ref) {
        if(effectList == null){
            return null;
        }
        for(Asset a : effectList){
            // Only the id is compared and the reference's type plays no part, so the first asset
            // with a matching ID wins.
            if(a.getID() == ref.id){
                return a;
            }
        }
        return null;
    }

    @Override
    public List<? extends Asset> find(@Nonnull AssetType type) {
        return effectList;
    }

    @Override
    public Asset find(@Nonnull AssetType type, long id) {
        return null;
    }

    @Override
    public List<? extends EffectGroup> getGroupList(@Nonnull AssetType type) {
        return null;
    }

    @Override
    public List<? extends Asset> findGroup(@Nonnull AssetType type, int groupId) {
        return null;
    }

    @Override
    public void shareToWX(Context context, String openId, String url, String talkTitle, String imgUrl, int tag, long id) {

    }
}
