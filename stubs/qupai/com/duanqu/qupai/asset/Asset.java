package com.duanqu.qupai.asset;

/**
 * Stands in for the Qupai SDK's effect asset (filter, MV, music, paster, font): one item of the
 * asset repository.
 */
public interface Asset {

    long getID();

    /**
     * The asset type number, as in AssetRef.type.
     */
    int getType();

    AssetRef getAssetID();

    /**
     * URI of the asset's content folder or file.
     */
    String getContentURIString();
}
