/*
 * Turns bytes or strings into MD5 hex text. byteArrayToHex gives uppercase digits. md5 and toMd5
 * hash a string's platform-default bytes and give lowercase digits; they differ only in what they
 * return when MD5 is unavailable.
 */
package com.duanqu.qupai.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    /**
     * 将字节数组转换成十六进制
     */
    public static String byteArrayToHex(byte[] b) {
        // 首先初始化一个字符数组，用来存放每个16进制字符
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'A', 'B', 'C', 'D', 'E', 'F'};
// new一个字符数组，这个就是用来组成结果字符串的（解释一下：一个byte是八位二进制，也就是2位十六进制字符（2的8次方等于16的2次方））
        char[] resultCharArray = new char[b.length * 2];
// 遍历字节数组，通过位运算（位运算效率高），转换成字符放到字符数组中去
        int index = 0;
        for (byte bb : b) {
            // The byte is sign-extended to int, but masking after the shift keeps only the high
            // nibble; for example byte 0xA5 (-91) yields 'A' here and '5' below.
            resultCharArray[index++] = hexDigits[bb >>> 4 & 0xf];
            resultCharArray[index++] = hexDigits[bb & 0xf];
        }
// 字符数组组合成字符串返回
        return new String(resultCharArray);
    }


    /**
     * 16进制加密
     *
     * @param s
     * @return
     */
    public final static String md5(String s) {
        try {
            // getBytes uses the platform default charset, so non-ASCII input is hashed in that
            // encoding.
            byte[] btInput = s.getBytes();
//获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
//使用指定的字节更新摘要
            mdInst.update(btInput);
//获得密文
            byte[] md = mdInst.digest();
//把密文转换成十六进制的字符串形式
            StringBuilder hexString = new StringBuilder();
            for (byte aMd : md) {
                String hex = Integer.toHexString(0xFF & aMd);
                while (hex.length() < 2) hex = "0" + hex;
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * md5加密
     * @param string
     * @return
     */
    public static String toMd5(String string)   {
        MessageDigest md5= null;
        try {
            md5 = MessageDigest.getInstance("MD5");

        md5.update(string.getBytes());
        byte[] bs = md5.digest();
        StringBuffer stringBuffer = new StringBuffer("");
        int i;
        for(int offset=0;offset<bs.length;offset++){
            i=bs[offset];
            // Maps a negative byte into 0..255, e.g. -1 becomes 255 and prints "ff".
            if(i<0)i+=256;
            if(i<16)stringBuffer.append("0");
            stringBuffer.append(Integer.toHexString(i));
        }
        return stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

        }


        // Returns null when MD5 is unavailable, whereas md5 returns an empty string.
        return null;
    }
}
