/*
 * STAND-IN for the vendor's native crypto library (a JNI module that no registry serves).
 * Pure Java, written from this project's callers with only the members they call; javax.crypto
 * does the work (AES-256-CBC with an HMAC-SHA1 tag, HMAC, PBKDF2). It is not the vendor's format:
 * texts made with it read back only with it.
 */
package com.lanmeVo.crypt.jni;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CPassNiCryptoJNI {
	private static final byte[] PBKDF2_SALT = "CPassNiCryptoJNI".getBytes(StandardCharsets.US_ASCII);
	private static final int TAG_LENGTH = 20;
	private static final SecureRandom random = new SecureRandom();

	/** nothing to load: the native module kept its state here */
	public void InitializeAPI() {
	}

	public void FinalizeAPI() {
	}

	public String Base64Encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public byte[] Base64Decode(String text) {
		return Base64.getDecoder().decode(text);
	}

	/** alg 0, the only one the callers use, is HMAC-SHA1 */
	public byte[] GenHMAC(byte alg, byte[] data, byte[] key) {
		if (alg != 0) {
			throw new IllegalArgumentException("unknown HMAC algorithm " + alg);
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** PBKDF2 with n rounds: 68 bytes, AES key (32), IV (16) and MAC key (20) */
	public byte[] genPBKDF2MasterKey(String password, int n) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), PBKDF2_SALT, n, 68 * 8);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** a fresh key set for one login, 136 bytes: write key, IV, MAC key, then the read ones */
	public byte[] genMasterKey(byte[] svrDT, byte[] cliDT) {
		byte[] seed = new byte[32];
		random.nextBytes(seed);
		byte[] master = new byte[136];
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(seed, "HmacSHA256"));
			for (int off = 0; off < master.length; off += 32) {
				mac.update((byte) off);
				mac.update(svrDT);
				mac.update(cliDT);
				byte[] block = mac.doFinal();
				System.arraycopy(block, 0, master, off, Math.min(block.length, master.length - off));
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		return master;
	}

	/** the ciphertext and its tag, as Base64 text bytes */
	public byte[] encAESbyMasterKey(byte[] data, byte[] key, byte[] iv, byte[] macKey) {
		try {
			byte[] cipherText = aes(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
			byte[] sealed = Arrays.copyOf(cipherText, cipherText.length + TAG_LENGTH);
			System.arraycopy(GenHMAC((byte) 0, cipherText, macKey), 0, sealed, cipherText.length, TAG_LENGTH);
			return Base64Encode(sealed).getBytes(StandardCharsets.US_ASCII);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** the plaintext, or null when the text is not Base64, was altered or was sealed with other keys */
	public byte[] decAESbyMasterKey(byte[] data, byte[] key, byte[] iv, byte[] macKey) {
		try {
			byte[] sealed = Base64Decode(new String(data, StandardCharsets.US_ASCII));
			if (sealed.length < TAG_LENGTH) {
				return null;
			}
			byte[] cipherText = Arrays.copyOf(sealed, sealed.length - TAG_LENGTH);
			byte[] tag = Arrays.copyOfRange(sealed, cipherText.length, sealed.length);
			if (!MessageDigest.isEqual(tag, GenHMAC((byte) 0, cipherText, macKey))) {
				return null;
			}
			return aes(Cipher.DECRYPT_MODE, key, iv).doFinal(cipherText);
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			return null;
		}
	}

	private static Cipher aes(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
