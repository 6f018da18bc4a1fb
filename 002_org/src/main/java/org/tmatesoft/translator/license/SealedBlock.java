/*
 * Holds what one encryption by CipherSettings produces: the settings used, the secret key and the
 * ciphertext. It can be built from a live SecretKey or from raw key bytes paired with settings,
 * and it has accessor aliases for callers that use other names.
 */
package org.tmatesoft.translator.license;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class SealedBlock
{
	private final CipherSettings spec;
	private final SecretKey key;
	private final byte[] data;

	SealedBlock(CipherSettings spec, SecretKey key, byte[] data) {
		this.spec = spec;
		this.key = key;
		this.data = data;
	}

	/**
	 * The key bytes are wrapped as-is in a SecretKeySpec under spec's algorithm, for example AES.
	 * The spec field must be assigned before createKey runs, because createKey reads it through
	 * getSpec().
	 */
	public SealedBlock(CipherSettings spec, byte[] encryptedKey, byte[] data) {
		this.spec = spec;
		this.key = createKey(encryptedKey);
		this.data = data;
	}

	private SecretKey createKey(byte[] encryptedKey) {
		return new SecretKeySpec(encryptedKey, getSpec().getAlgorithm());
	}

	CipherSettings getSpec() {
		return spec;
	}

	SecretKey getKey() {
		return key;
	}

	byte[] getData() {
		return data;
	}

	// The names RegistrationCipher (004) uses.

	CipherSettings getSettings() {
		return getSpec();
	}

	SecretKey getSecretKey() {
		return getKey();
	}

	byte[] getPayload() {
		return getData();
	}
}
