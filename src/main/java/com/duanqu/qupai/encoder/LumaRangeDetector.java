/*
 * Tracks the lowest and highest luma (0–255) seen at five fixed byte positions in successive
 * frames. reset must be called first to store the frame size and compute those positions.
 * addSample reports whether the range widened, and isBlank stays true while all sampled values are
 * equal.
 */
package com.duanqu.qupai.encoder;

public class LumaRangeDetector {

    private int _Width;
    private int _Height;

    private int _LumaValueMax=0;
    private int _LumaValueMin=255;

	private final int[] _PixelOffsetList=new int[5];

	private boolean addLumaPixel(int value) {
		// Java bytes are signed, so masking maps them to 0..255; for example byte -1 becomes 255.
		value&=0xFF;

		boolean updated=false;

		if (value>_LumaValueMax) {

			updated=true;
			_LumaValueMax=value;
		}

		if (value<_LumaValueMin) {

			updated=true;
			_LumaValueMin=value;
		}

		return updated;
	}

	public boolean addSample(byte[] data) {

		boolean updated=false;

		for (int offset : _PixelOffsetList) {

			if (addLumaPixel(data[offset])) {

				updated=true;
			}
		}

		return updated;
	}

	public int getLumaValueMax() {
		return _LumaValueMax;
	}

	public int getLumaValueMin() {
		return _LumaValueMin;
	}

	public boolean isBlank() {
		// Right after reset max is 0 and min is 255, so this is true; samples that all equal 100
		// leave max == min == 100, still blank.
		return _LumaValueMax<=_LumaValueMin;
	}

	public void reset(int width, int height) {

		_LumaValueMin=255;
		_LumaValueMax=0;

		_Width=width;
		_Height=height;

		// Positions are first pixel, start of row 1, start of last row, last pixel, and roughly
		// the centre. For width 4 and height 3 they are 0, 4, 8, 11 and 6+2=8. data must hold at
		// least width*height bytes.
		_PixelOffsetList[0]=0;
		_PixelOffsetList[1]=_Width;
		_PixelOffsetList[2]=_Width*(_Height-1);
		_PixelOffsetList[3]=_Width*_Height-1;
		_PixelOffsetList[4]=(_Width*_Height/2)+_Width/2;
	}

}
