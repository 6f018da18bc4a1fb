package org.tmatesoft.translator.license;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class EncryptedPayload
{
	private final CipherSpec spec;
	private final SecretKey key;
	private final byte[] data;

	EncryptedPayload(CipherSpec spec, SecretKey key, byte[] data) {
		this.spec = spec;
		this.key = key;
		this.data = data;
	}

	public EncryptedPayload(CipherSpec spec, byte[] encryptedKey, byte[] data) {
		this.spec = spec;
		this.key = createKey(encryptedKey);
		this.data = data;
	}

	private SecretKey createKey(byte[] encryptedKey) {
		return new SecretKeySpec(encryptedKey, getSpec().getAlgorithm());
	}

	CipherSpec getSpec() {
		return spec;
	}

	SecretKey getKey() {
		return key;
	}

	byte[] getData() {
		return data;
	}

}
