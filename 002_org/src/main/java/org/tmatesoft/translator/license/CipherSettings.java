/*
 * Describes a block cipher setup (algorithm, mode, padding and key size), turns it into a UTF-8
 * header of the form "algorithm/mode/padding/keySize" and reads it back. It encrypts a payload
 * under a newly generated key and returns a SealedBlock that carries these settings, the key and
 * the ciphertext. Decryption takes the key from such a block. The last four methods only delegate
 * to the first group under other names.
 */
package org.tmatesoft.translator.license;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class CipherSettings
{
	private static final String CHARSET = "UTF-8";

	private static final String ALGORITHM = "AES";
	private static final String MODE = "ECB";
	private static final String PADDING = "PKCS5Padding";
	private static final int KEY_SIZE = 128;

	/**
	 * Serialised by toBytes, this default becomes the header "AES/ECB/PKCS5Padding/128".
	 */
	public static final CipherSettings DEFAULT = new CipherSettings(ALGORITHM, MODE, PADDING, KEY_SIZE);

	private final String algorithm;
	private final String mode;
	private final String padding;
	private final int keySize;

	/**
	 * Inverse of toBytes: it needs four "/"-separated tokens in the order algorithm, mode,
	 * padding, key size, and it ignores any tokens after the fourth. StringTokenizer merges
	 * repeated delimiters, so "AES//ECB/PKCS5Padding/128" parses the same as
	 * "AES/ECB/PKCS5Padding/128". A header with fewer tokens, or a non-numeric fourth token such
	 * as "abc", ends in an IOException.
	 */
	static CipherSettings parse(byte[] bytes) throws IOException {
		String transformation = new String(bytes, CHARSET);
		StringTokenizer tokenizer = new StringTokenizer(transformation, "/", false);
		if (!tokenizer.hasMoreTokens()) {
			throw new IOException("Failed to decrypt cipher: encryption algorithm is not specified");
		}
		String algorithm = tokenizer.nextToken();

		if (!tokenizer.hasMoreTokens()) {
			throw new IOException("Failed to decrypt cipher: block cipher mode is not specified");
		}

		String mode = tokenizer.nextToken();
		if (!tokenizer.hasMoreTokens()) {
			throw new IOException("Failed to decrypt cipher: padding scheme is not specified");
		}
		String padding = tokenizer.nextToken();
		if (!tokenizer.hasMoreTokens()) {
			throw new IOException("Failed to decrypt cipher: key length is not specified");
		}
		String keySize = tokenizer.nextToken();

		int keySizeValue;
		try {
			keySizeValue = Integer.parseInt(keySize);
		} catch (NumberFormatException ex) {
			throw new IOException("Failed to decrypt cipher" + (ex.getMessage() == null ? "" : " : " + ex.getMessage()));
		}

		return new CipherSettings(algorithm, mode, padding, keySizeValue);
	}

	CipherSettings(String algorithm, String mode, String padding, int keySize) {
		this.algorithm = algorithm;
		this.mode = mode;
		this.padding = padding;
		this.keySize = keySize;
	}

	String getAlgorithm() {
		return algorithm;
	}

	String getMode() {
		return mode;
	}

	String getPadding() {
		return padding;
	}

	int getKeySize() {
		return keySize;
	}

	/**
	 * The key size is left out because Cipher.getInstance accepts only algorithm/mode/padding,
	 * while the header written by toBytes adds the size as a fourth part.
	 */
	String getTransformation() {
		return algorithm + "/" + mode + "/" + padding;
	}

	byte[] toBytes() throws UnsupportedEncodingException {
		String transformation = getTransformation();
		transformation += "/" + keySize;
		return transformation.getBytes(CHARSET);
	}

	/**
	 * Each call returns a new random key of keySize bits for the algorithm, so two encryptions
	 * never share a key unless the caller passes one in.
	 */
	private SecretKey generateKey() throws NoSuchAlgorithmException {
		KeyGenerator generator = KeyGenerator.getInstance(algorithm);
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.setSeed(System.currentTimeMillis());
		generator.init(keySize);
		return generator.generateKey();
	}

	/**
	 * The key exists only inside the returned SealedBlock, so the block has to be kept (or its key
	 * stored) for decrypt to succeed later.
	 */
	SealedBlock encrypt(byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKey key = generateKey();
		Cipher cipher = Cipher.getInstance(getTransformation());
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = cipher.doFinal(bytes);
		return new SealedBlock(this, key, encrypted);
	}

	/**
	 * The transformation comes from this object, not from payload.getSpec(), so the settings used
	 * here must match the ones that sealed the block. A wrong key or mismatched settings usually
	 * show up as BadPaddingException.
	 */
	byte[] decrypt(SealedBlock payload) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance(getTransformation());
		cipher.init(Cipher.DECRYPT_MODE, payload.getKey());
		return cipher.doFinal(payload.getData());
	}

	// The names RegistrationCipher (004) uses.

	static CipherSettings fromHeader(byte[] header) throws IOException {
		return parse(header);
	}

	byte[] getHeader() throws UnsupportedEncodingException {
		return toBytes();
	}

	SealedBlock seal(byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return encrypt(bytes);
	}

	byte[] unseal(SealedBlock block) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return decrypt(block);
	}
}
