package cn.com.talrolor.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES for the YueXin (悦信) AIM number query: AES/ECB/PKCS5Padding, the key being the UTF-8 bytes
 * of the configured secret as given (16, 24 or 32 bytes), the cipher text Base64 and the plain
 * text UTF-8. ECB needs no IV, and the callers pass none.
 */
public class YueXinAesUtil {
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static String aesEncrypt(String plain, String key) throws GeneralSecurityException {
		Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key);
		return Base64.encodeBase64String(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	public static String aesDecrypt(String encrypted, String key) throws GeneralSecurityException {
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.decodeBase64(encrypted)), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher;
	}
}
