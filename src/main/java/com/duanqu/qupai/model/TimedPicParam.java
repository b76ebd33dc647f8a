/*
 * Serializable holder of a public float time, float alpha and int pic.
 */
package com.duanqu.qupai.model;

import java.io.Serializable;

public class TimedPicParam implements Serializable{
	private final static long serialVersionUID=3336548451326761341L;
	public float time;
	public float alpha;
	public int pic;

}
