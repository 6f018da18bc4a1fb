package org.tmatesoft.translator.license;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RegistrationCipher {

    static final char SEPARATOR = '@';
    static final char[] EXTRA_CHARS = {'-', '+', '/'};
    private static final int LINE_WIDTH = 60;
    private static final String ENCODING = "UTF-8";

    private final KeyHolder format;
    private final CipherSettings cipher;

    @NotNull
    public static RegistrationCipher create(@NotNull KeyHolder format, @NotNull CipherSettings cipher) {
        return new RegistrationCipher(format, cipher);
    }

    @NotNull
    public static RegistrationCipher createEmpty() {
        return new RegistrationCipher(null, null);
    }

    private RegistrationCipher(@Nullable KeyHolder format, @Nullable CipherSettings cipher) {
        this.format = format;
        this.cipher = cipher;
    }

    public String sign(String plainText) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        if (format == null || cipher == null) {
            throw new IOException("Cipher is not in encryption mode");
        }

        if (format.getPrivateExponent() == null) {
            throw new IOException("Private key is missing");
        }

        // Encrypt with individual key
        byte[] registrationData = toBytes(plainText);
        SealedBlock block = cipher.seal(registrationData);

        // Find signature number
        BigInteger number = encodeBlock(block);
        return formatSignature(block, number);
    }


    private BigInteger encodeBlock(SealedBlock block) throws IOException {
        byte[] plainBytes = packSecret(block);
        return applyPrivateKey(plainBytes);
    }

    private BigInteger applyPrivateKey(byte[] plainBytes) throws IOException {

        if (format == null) {
            throw new IOException("Cipher is not in encryption mode");
        }

        BigInteger plainNumber = ExtraChars.toBigInteger(plainBytes);
        if (plainNumber.compareTo(BigInteger.ZERO) <= 0) {
            throw new IOException("Plain data is zero, it never should happen");
        }

        if (plainNumber.compareTo(format.getModulus()) >= 0) {
            throw new IOException("Plain data is more than modulus, try again");
        }

        BigInteger encodedNumber = plainNumber.modPow(format.getPrivateExponent(), format.getModulus());
        return encodedNumber;
    }

    private byte[] packSecret(SealedBlock block) throws IOException {
        byte[] header = block.getSettings().getHeader();
        byte[] secret = block.getSecretKey().getEncoded();

        if (secret == null) {
            throw new IOException("Failed to encode secret key");
        }

        // header, a single zero byte, then the encoded secret key
        byte[] result = new byte[header.length + 1 + secret.length];
        System.arraycopy(header, 0, result, 0, header.length);
        result[header.length] = 0;
        System.arraycopy(secret, 0, result, header.length + 1, secret.length);
        return result;
    }

    private String randomPrefix() throws IOException {
        // Get random integers, sum them, encode
        BigInteger r1 = BigInteger.valueOf(new Random().nextInt(ExtraChars.ALPHABET_SIZE / 2));
        BigInteger r2 = r1.add(BigInteger.valueOf(format.getVersion()));
        String s1 = ExtraChars.toDigits(r1);
        String s2 = ExtraChars.toDigits(r2);
        if (s1.length() > 1 || s2.length() > 1) {
            throw new IOException("Invalid format string [" + s1 + ", " + s2 + "]");
        }

        return s1 + s2;
    }

    private String randomChar(int max) throws IOException {
        int m = Math.max(max, ExtraChars.ALPHABET_SIZE - 1);
        String s = ExtraChars.toDigits(BigInteger.valueOf(new Random().nextInt(m)));
        // This should not occur
        if (s.length() > 1) {
            throw new IOException("Failed to decode big integer into single char '" + s + "'");
        }
        return s;
    }

    private KeyHolder findFormat(String str, Set<KeyHolder> formats) throws IOException {
        // detect format
        if (str.length() > 2) {
            throw new IOException("Invalid format string");
        }
        BigInteger r1 = ExtraChars.toBigInteger(str.substring(0, 1));
        BigInteger r2 = ExtraChars.toBigInteger(str.substring(1));
        int diff = r2.subtract(r1).intValue();
        KeyHolder keyHolder = KeyHolder.findByVersion(diff, formats);
        return keyHolder;
    }

    private String formatSignature(SealedBlock block, BigInteger encodedBlock) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(randomPrefix());
        sb.append(ExtraChars.toDigits(encodedBlock));
        sb.append(SEPARATOR);
        sb.append(ExtraChars.toDigits(ExtraChars.toBigInteger(block.getPayload())));

        int i = 0;
        for (i = 0; i < sb.length(); i++) {
            if (i % LINE_WIDTH == 0) {
                sb.insert(i, '\n');
            }
        }

        if (i % LINE_WIDTH != 0) {
            sb.append(SEPARATOR);
            ++i;
        }

        int tailLen = i % LINE_WIDTH == 0 ? 0 : LINE_WIDTH - i % LINE_WIDTH;
        if (tailLen != 0) {
            for (int j = 0; j < tailLen; j++) {
                sb.append(randomChar(ExtraChars.ALPHABET_SIZE - 1));
            }
        }

        return sb.toString().trim();
    }

    public String verify(String registrationKey, Set<KeyHolder> formatsToVerify) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        // Strip line breaks
        String str = registrationKey.replaceAll("\n", "").replaceAll("\r", "");
        if (str.length() < 4) {
            throw new IOException("The registration key is too short");
        }


        KeyHolder keyHolder = findFormat(str.substring(0,2), formatsToVerify);

        int sep1 = str.indexOf(SEPARATOR);
        if (sep1 < 3) {
            throw new IOException("Invalid registration key formatting");
        }

        if (sep1 + 3 >= str.length()) {
            throw new IOException("Invalid registration key formatting");
        }

        String signatureKey = str.substring(2, sep1);
        int sep2 = str.indexOf(SEPARATOR, sep1 + 1);
        String rndData = sep2 < 0 ? str.substring(sep1 + 1) : str.substring(sep1 + 1, sep2);

        return verifyBlock(keyHolder, signatureKey, rndData);
    }

    private String verifyBlock(KeyHolder keyHolder, String signatureKey, String rndData) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        byte[] bytes = applyPublicKey(keyHolder, ExtraChars.toBigInteger(signatureKey));

        int pos = -1;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0) {
                pos = i;
                break;
            }
        }

        if (pos < 0) {
            throw new IOException("Invalid registration key: broken header");
        }

        byte[] header = new byte[pos];
        byte[] payload = new byte[bytes.length - header.length - 1];

        System.arraycopy(bytes, 0, header, 0, header.length);
        System.arraycopy(bytes, header.length + 1, payload, 0, payload.length);
        CipherSettings cipherSettings = CipherSettings.fromHeader(header);

        byte[] cipheredBytes = ExtraChars.toBytes(ExtraChars.toBigInteger(rndData));
        SealedBlock block = new SealedBlock(cipherSettings, payload, cipheredBytes);
        byte[] originBytes = cipherSettings.unseal(block);
        return fromBytes(originBytes);
    }

    private byte[] applyPublicKey(KeyHolder keys, BigInteger signatureNumber) {
        BigInteger stage2 = signatureNumber.modPow(keys.getPublicExponent(), keys.getModulus());
        return ExtraChars.toBytes(stage2);
    }

    private byte[] toBytes(String s) throws UnsupportedEncodingException {
        return s.getBytes(ENCODING);
    }

    private String fromBytes(byte[] bytes) throws UnsupportedEncodingException {
        return new String(bytes, ENCODING);
    }

    /**
     * The characters besides the alphabet that may stand in a registration key text.
     */
    static final char[] SYMBOLS = EXTRA_CHARS;

    @NotNull
    public static RegistrationCipher getDefault() {
        return createEmpty();
    }

    @NotNull
    public static RegistrationCipher forKey(@NotNull KeyHolder format, @NotNull CipherSettings cipher) {
        return create(format, cipher);
    }

    public String encrypt(String plainText) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        return sign(plainText);
    }

    public String decrypt(String registrationKey, Set<KeyHolder> formatsToVerify) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        return verify(registrationKey, formatsToVerify);
    }
}
