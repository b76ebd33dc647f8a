/*
 * Callbacks for asset events: an asset being used or added, DIY recommend-news layout updates and
 * paster group updates.
 */
package com.duanqu.qupai.asset;

import javax.annotation.Nonnull;

public interface AssetListener {

	/**
	 * @return 是否添加成功.
	 * @deprecated
	 */
	@Deprecated
	public boolean addAsset(Asset asset);

	public boolean onAssetUsed(@Nonnull Asset asset);

	void updateDIYCategoryRecommendNews(int width, int height, boolean show);

	void updatePaster(EffectGroup group);
}
