/*
 * Serializable holder of public float begin, end, min and max times and an int shrink value.
 */
package com.duanqu.qupai.model;

import java.io.Serializable;

public class TimeRange implements Serializable{
	private static final long serialVersionUID = 7821490823848983173L;
	public float beginTime;
	public float endTime;
	public float minTime;
	public float maxTime;
	public int shrink;
}
