/*
 * Hashes a string with SHA-256 over its UTF-8 bytes and returns the digest as uppercase
 * hexadecimal. It returns null for null input or if the algorithm or encoding is unavailable.
 */
package br.evvotec.gisagri.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Seguranca {

	public static String criptografaSenha(String key) {
		
		if(key == null)
			return null;
		
		MessageDigest crypt;
		try {
			crypt = MessageDigest.getInstance("SHA-256");
			byte[] crypto = crypt.digest(key.getBytes("UTF-8"));
			
			StringBuilder hexString = new StringBuilder();
			// Masking with 0xFF turns a signed byte into 0–255 before formatting; for example,
			// byte -1 becomes "FF". The result is always 64 characters.
			for (byte b : crypto)
			 	hexString.append(String.format("%02X", 0xFF & b));
			
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			ExceptionManager.writeLog("Seguranca", "criptografaSenha", e);
		} catch (UnsupportedEncodingException e) {
			ExceptionManager.writeLog("Seguranca", "criptografaSenha", e);
		}
		
		return null;	
	}
	
}
