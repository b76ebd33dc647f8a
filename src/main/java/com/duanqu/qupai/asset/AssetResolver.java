package com.duanqu.qupai.asset;

import android.graphics.Bitmap;

import com.duanqu.qupai.stage.StageTypeface;

public abstract class AssetResolver {

	/**
	 * @return {@link Bitmap}, or null if no find.
	 */
	public abstract Bitmap resolveBitmap(String uri);

	/**
	 * Resolves the typeface for the given uri.
	 */
	public abstract StageTypeface resolveTypeface(String uri);
}
