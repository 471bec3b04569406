/*
 * Provides an encrypt step that returns the input unchanged when the key equals NO_ENC.
 */
package com.ralvalor.pushsdk.utils;

/**
 * 功能：加解密
 *
 */
public class EncryptUtil {
    public static final String NO_ENC = "0";

    public static String encrypt(String strSrc, String strKey) {
    	// The key is set to NO_ENC here, so encrypt returns strSrc as given and the XOR loop is
    	// not reached.
    	strKey = "0";
        if (NO_ENC.equalsIgnoreCase(strKey)) {
            return strSrc;
        }
        byte[] data = strSrc.getBytes();
        byte[] keyData = strKey.getBytes();
        int keyIndex = 0;
        for (int i = 0; i < strSrc.length(); i++) {
            data[i] = (byte) (data[i] ^ keyData[keyIndex++]);
            if (keyIndex == keyData.length) {
                keyIndex = 0;
            }
        }
        return new String(data);
    }

}
