package com.google.a;

import com.google.zxing.common.detector.MathUtils;

/**
 * Encapsulates a point of interest in an image containing a barcode. Typically, this
 * would be the location of a finder pattern or the corner of the barcode, for example.
 * <p>
 *  * 封装包含条形码的图像中的兴趣点。通常,这将是发现者模式的位置或条形码的角,例如。
 * 
 */
public class o {
  /**
   * x, then y.
   */
  private final float a_3;
  private final float b;

  public o(float x, float y) {
    this.a_3 = x;
    this.b = y;
  }

  public final float a() {
    return a_3;
  }

  public final float b() {
    return b;
  }

  @Override
  public final boolean equals(Object other) {
    if (other instanceof o) {
      o otherPoint = (o) other;
      // Exact float equality, with no tolerance.
      return a_3 == otherPoint.a_3 && b == otherPoint.b;
    }
    return false;
  }

  @Override
  public final int hashCode() {
    return 31 * Float.floatToIntBits(a_3) + Float.floatToIntBits(b);
  }

  @Override
  public final String toString() {
    StringBuilder result = new StringBuilder(25);
    result.append('(').append(a_3).append(',').append(b).append(')');
    return result.toString();
  }

  /**
   * Orders an array of three points in an order [A,B,C] such that AB is less than AC and
   * BC is less than AC, and the angle between BC and BA is less than 180 degrees.
   *
   * <p>
   *  * 以一个顺序[A,B,C]排列三个结果点的数组,使得AB小于AC,BC小于AC,并且BC和BA之间的角度小于180度。
   * 
   * 
   * @param patterns array of three points to order
   */
  public static void a(o[] patterns) {

    // Find distances between pattern centers
    float zeroOneDistance = a(patterns[0], patterns[1]);
    float oneTwoDistance = a(patterns[1], patterns[2]);
    float zeroTwoDistance = a(patterns[0], patterns[2]);

    o pointA, pointB, pointC;
    // Assume one closest to other two is B; A and C will just be guesses at first
    if (oneTwoDistance >= zeroOneDistance && oneTwoDistance >= zeroTwoDistance) {
      pointB = patterns[0];
      pointA = patterns[1];
      pointC = patterns[2];
    } else if (zeroTwoDistance >= oneTwoDistance && zeroTwoDistance >= zeroOneDistance) {
      pointB = patterns[1];
      pointA = patterns[0];
      pointC = patterns[2];
    } else {
      pointB = patterns[2];
      pointA = patterns[0];
      pointC = patterns[1];
    }

    // Use cross product to figure out whether A and C are correct or flipped.
    // This asks whether BC x BA has a positive z component, which is the arrangement
    // we want for A, B, C. If it's negative, then we've got it flipped around and
    // should swap A and C.
    if (a(pointA, pointB, pointC) < 0.0f) {
      o temp = pointA;
      pointA = pointC;
      pointC = temp;
    }

    // Reorders the caller's array in place. It must hold at least three points.
    patterns[0] = pointA;
    patterns[1] = pointB;
    patterns[2] = pointC;
  }

  /**
   * <p>
   * 
   * @param pattern1 first pattern
   * @param pattern2 second pattern
   * @return distance between two points
   */
  public static float a(o pattern1, o pattern2) {
    return MathUtils.distance(pattern1.a_3, pattern1.b, pattern2.a_3, pattern2.b);
  }

  /**
   * Returns the z component of the cross product between vectors BC and BA.
   * <p>
   *  * 返回向量BC和BA之间叉积的z分量。
   * 
   */
  private static float a(o pointA, o pointB, o pointC) {
    float bX = pointB.a_3;
    float bY = pointB.b;
    return ((pointC.a_3 - bX) * (pointA.b - bY)) - ((pointC.b - bY) * (pointA.a_3 - bX));
  }

}
