package com.duanqu.qupai.asset;

/**
 * 素材分组
 */
public abstract class EffectGroup {

	/** 特殊分组ID：历史选择 */
	public static final int GROUP_SPECIAL_RECENT = 1;

	/** 分组ID */
	public abstract int getGroupId();

}
