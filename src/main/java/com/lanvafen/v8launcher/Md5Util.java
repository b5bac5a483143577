/*
 * Turns a string into its MD5 digest written as 32 uppercase hex characters. It returns null when
 * the input is null or MD5 is unavailable.
 */
package com.lanvafen.v8launcher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util 

{ 

private static final char[] HEX_DIGITS = { 
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
        'A', 'B', 'C', 'D', 'E', 'F' }; 

       

 

public static String md5(String string) { 
  byte[] hash; 
  String result= null; 
  try { 
    MessageDigest digest =MessageDigest.getInstance("MD5"); 
    if(string!=null)
    {
    // getBytes uses the platform default charset, so the same text hashes differently under a
    // different default.
    byte[]byteSource =string.getBytes();
    digest.update(byteSource, 0, byteSource.length);
    hash = digest.digest(); 
    result=toHexString(hash);
    }
  } catch (NoSuchAlgorithmException e) { 
  } 
  return result; 
} 

    private static String toHexString(byte[] b) { 
  StringBuilder sb = new StringBuilder(b.length * 2); 
  for (int i = 0; i < b.length; i++) { 
    // Masking with 0xf0 before the unsigned shift removes sign extension, so byte 0xA7 (-89)
    // yields A and then 7.
    sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]); 
    sb.append(HEX_DIGITS[b[i] & 0x0f]); 
  } 
  return sb.toString(); 
} 
}
