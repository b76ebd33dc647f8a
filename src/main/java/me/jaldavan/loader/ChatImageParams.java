/*
 * Computes a centred crop of a source image and the size to draw it at, so that a chat image fits
 * within MAX_SIZE on its long side and keeps MIN_SIZE on its short side.
 */
package me.jaldavan.loader;

import android.graphics.Rect;

import me.jaldavan.util.Utils;

public class ChatImageParams {

	public final static float MAX_SIZE = Utils.d2p(140);
	public final static float MIN_SIZE = Utils.d2p(100);

	private Rect srcRect;
	private Rect dstRect;

	private float scale = 1;

	public ChatImageParams(int width, int height) {
		if (width >= height) {
			// The larger ratio makes the long side at least MAX_SIZE and the short side at least
			// MIN_SIZE. With sizes 140 and 100 and a 400x200 image, scale is 0.5, the crop keeps
			// 280 source columns (60..340) and dst 200x100 is clamped to 140x100.
			scale = Math.max(MAX_SIZE / width, MIN_SIZE / height);
			int cutTop = (int) ((width - MAX_SIZE / scale) / 2f);
			srcRect = new Rect(cutTop, 0, width - cutTop, height);
		} else {
			scale = Math.max(MAX_SIZE / height, MIN_SIZE / width);
			int cutTop = (int) ((height - MAX_SIZE / scale) / 2f);
			srcRect = new Rect(0, cutTop, width, height - cutTop);
		}

		int dstWidth = (int) (width * scale);
		int dstHeight = (int) (height * scale);

		if (dstWidth > MAX_SIZE) {
			dstWidth = (int) MAX_SIZE;
		}
		if (dstHeight > MAX_SIZE) {
			dstHeight = (int) MAX_SIZE;
		}
		dstRect = new Rect(0, 0, dstWidth, dstHeight);
	}

	public Rect getSrcRect() {
		return srcRect;
	}

	public Rect getDstRect() {
		return dstRect;
	}
}
