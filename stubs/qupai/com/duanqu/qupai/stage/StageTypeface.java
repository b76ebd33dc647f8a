package com.duanqu.qupai.stage;

/**
 * Stands in for the Qupai SDK's renderer font handle.
 */
public class StageTypeface {
}
