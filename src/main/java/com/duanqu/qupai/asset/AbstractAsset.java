package com.duanqu.qupai.asset;

/**
 * The Asset model.
 */
public abstract class AbstractAsset {
}
