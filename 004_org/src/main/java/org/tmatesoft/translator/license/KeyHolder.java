package org.tmatesoft.translator.license;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class KeyHolder {

    @Deprecated
    public static final KeyHolder FORMAT_7 = create(7, null,
            "exSwztb1lKr7fqCYIddr26q08NwQE15gWlA2jJDwTPTVbI9PwqNI5XUAaDPm7gJ889guYP4J2MVRtbMRWTd4m2",
            "zUMCAum9SyIHhHI5mSsF1BO9TbDsBM8hwskt0xE7sMnJX9ylqtIMoxF3twUV82g86wMVLX6uWUmUisvPUzzFMlfFI4icjNOwXYKMNZAblo1iowsi2XV8ij1ZrGfFLM1GjAmJMbWL5VXXCV0mhPuX40Z0Ob9Bogx6QSJFILpBKXj0");

    @Deprecated
    public static final KeyHolder FORMAT_8 = create(8, null,
            "l3lNeLbgB425bQyCeVGNUv7MuwPFXXW3F3U1CakItRYGP4GZTcYim0V8L14aofS8JoVP0VAz30ULe4k2dkJRTW",
            "W9rvEUfjhcNSBOcPbZUKUQQZoVHTXW2dU3oKBXwrxMUXFOOJ76O1WdCROWvOLcC95DDNFOomSIS2eAF42M6dDysH5Xv2BB0jPb4HsC7AKopHhNGuSWFAkHC5nwh7wlXQjLx0gV0MyYhaLvfv2mHC2q8VQwKUj3EE0yInGZvXHxqg");

    public static final KeyHolder FORMAT_9 = create(9, null,
            "clhv3xty1ZRSBxp0QKcctPjo8oaKwoL931rLFIU649ltWfG6QvyfYX1BkV5yzS3bp8t2vC34lRTkj37xXdda7R",
            "mfOU1wX2wbLLRkxA1lW33dUf785Q4l4RKvRJuevK379w85NeSl7nc8zcjYv1RAuetGQkO7PiQkrujCU69pn2SKL0XvUS9wYVL6egFGrytARqj3eESCew3CEdOZ8poch91Bo7ycYX0MKTioqcLhiRMG92bEbBL7eiJqZObh7vT277");

    public static final KeyHolder FORMAT_10 = create(10, null,
            "ZolMqc1Vaqaepra4AM3o51kEzlN6n5FjXK0U3CeFfGbJ58U6o5jQbEJTK0qXlgew1aZeconpXNt3d61IMOk5PI",
            "dTGHIOYS6YchmklQxENo4piBbZqQpZ5mtriDKoKI5gBzVzSXaCTm0C796xw21zm1FKL84chYFiMVKB4oNhchglMMj9jgRf7ZMpx0uutYXvsm62NqvuPPjn8XyqGWpzAA9ft5MzBmcC4x8iKCYNdWu5Sxd6XnzBUGK9zdHknuhe2E");

    public static final KeyHolder FORMAT_11 = create(11, null,
            "ZolMqc1Vaqaepra4AM3o51kEzlN6n5FjXK0U3CeFfGbJ58U6o5jQbEJTK0qXlgew1aZeconpXNt3d61IMOk5PI",
            "dTGHIOYS6YchmklQxENo4piBbZqQpZ5mtriDKoKI5gBzVzSXaCTm0C796xw21zm1FKL84chYFiMVKB4oNhchglMMj9jgRf7ZMpx0uutYXvsm62NqvuPPjn8XyqGWpzAA9ft5MzBmcC4x8iKCYNdWu5Sxd6XnzBUGK9zdHknuhe2E");

    public static final KeyHolder FORMAT_21 = create(21,
            "9eIcjG0PttzSkw9r8txfguxttsbhymw8T8JKbGNBi6OaTyI5FlGfJaor9Dy4Y6TiQ6kMmKF48UMK2c8LMGzzGb1cbg3jiHD1HMuGPpSw1M8fGPdTcur1kNWnL5QM4IgYydTCcf0U2KGeENmV15oIts4HMW3LIk5Y59xrLPI4ytMe",
            "0YO2gXu94C9szSFfcwKKVI6VDvViz1DDYOO6JVLlVmsEwCiloRIt6ye4ZeOfkoEbRvQe92KHODAY9VfhtJkSqr",
            "QXrih5BVGV9Uuv0LD2pCOlTrMxxxzIA5aLTri4HMroQCR4q90Qlm0pd5T41BozxVoSQxmjghSRArvxYQF7cVkho9M9zMSRCDyVgkmsxeLsTLBTuXJ9INYNawq105byHhxSBW14XAm55ImddvNngdxMDq0ARUWnecXjfcv6j7vK7I");

    public static final Set<KeyHolder> ALL_FORMATS =
            Collections.unmodifiableSet(
                    new LinkedHashSet<>(
                            Arrays.asList(
                                    FORMAT_7,
                                    FORMAT_8,
                                    FORMAT_9,
                                    FORMAT_10,
                                    FORMAT_11
                            ))
            );


    public static final Set<KeyHolder> LATEST_FORMAT_SET =
            Collections.singleton(FORMAT_21);

    /**
     * The key registration data files are encrypted with (the 002 EncryptedFileConfig name), and
     * the keys they are decrypted with.
     */
    public static final KeyHolder ENCRYPTION_KEY = FORMAT_21;

    public static final Set<KeyHolder> DECRYPTION_KEY = LATEST_FORMAT_SET;



    public static KeyHolder create(int version,
                                   @Nullable String privateExponentStr,
                                   @NotNull String publicExponentStr,
                                   @NotNull String modulusStr) {
        try {
            BigInteger private_ = privateExponentStr == null ? null : ExtraChars.toBigInteger(privateExponentStr);
            BigInteger public_ = ExtraChars.toBigInteger(publicExponentStr);
            BigInteger modulus_ = ExtraChars.toBigInteger(modulusStr);
            return new KeyHolder(version, private_, public_, modulus_);
        } catch (IOException e) {
            LicenseLogger.getInstance().log(e, e.getMessage());
            return null;
        }
    }

    static KeyHolder findByVersion(int version, Set<KeyHolder> formats) throws IOException {
        if (formats == null) {
            throw new IOException("Missing possible cipher formats");
        }

        for (KeyHolder holder : formats) {
            if (version == holder.getVersion()) {
                return holder;
            }
        }

        throw new IOException("Invalid cipher format '" + version + "'");
    }

    KeyHolder(int version, BigInteger privateExponent, BigInteger publicExponent, BigInteger modulus) {
        this.version = version;
        this.privateExponent = privateExponent;
        this.publicExponent = publicExponent;
        this.modulus = modulus;
    }


    public int getVersion() {
        return version;
    }


    @Nullable
    public BigInteger getPrivateExponent() {
        return privateExponent;
    }


    @NotNull
    public BigInteger getPublicExponent() {
        return publicExponent;
    }


    @NotNull
    public BigInteger getModulus() {
        return modulus;
    }


    private final int version;
    private final BigInteger privateExponent;
    private final BigInteger publicExponent;
    private final BigInteger modulus;

    /**
     * The public keys a registration key read by License must be signed with (License.load).
     */
    public static final Set<KeyHolder> TRUSTED_KEYS = ALL_FORMATS;

    @Nullable
    public BigInteger getPrivateKey() {
        return getPrivateExponent();
    }
}
