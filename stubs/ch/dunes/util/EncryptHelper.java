package ch.dunes.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the host's class of this name: AES-GCM with this stand-in's own key, the text being
 * base64 of a random 12-byte IV followed by the sealed bytes. Text it did not make fails its
 * authentication tag, so decrypt throws.
 */
public class EncryptHelper {

	private static final int IV_LENGTH = 12;

	private static final SecretKeySpec KEY = new SecretKeySpec(
			"mail-plugin-host".getBytes(StandardCharsets.UTF_8), "AES");

	public static String encrypt(String text) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			byte[] plain = text.getBytes(StandardCharsets.UTF_8);
			Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
			byte[] sealed = Arrays.copyOf(iv, IV_LENGTH + cipher.getOutputSize(plain.length));
			cipher.doFinal(plain, 0, plain.length, sealed, IV_LENGTH);
			return Base64.getEncoder().encodeToString(sealed);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String text) throws GeneralSecurityException {
		byte[] sealed = Base64.getDecoder().decode(text);
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(sealed, IV_LENGTH));
		return new String(cipher.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, KEY, new GCMParameterSpec(128, iv));
		return cipher;
	}
}
