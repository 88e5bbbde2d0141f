/*
 * Replacement of the maker's encryption library, written from the project's callers.
 * The key of SnapDrive for UNIX's password files is not known: this build uses a key of its own, so it reads
 * password files written with this class (as the SnapDrive stand-in does), not those of a real SnapDrive.
 */
package com.soltevo.common.encryption;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES stream cipher ({@code DES/ECB/PKCS5Padding}) with a fixed key.
 */
public final class DES {

    private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

    /** Key of the SnapDrive for UNIX password files in this build. */
    private static final byte[] SNAPDRIVE_UNIX_KEY = {
        (byte) 0x53, (byte) 0x66, (byte) 0x2d, (byte) 0x70, (byte) 0x57, (byte) 0x64, (byte) 0x31, (byte) 0x7e
    };

    private final byte[] key;

    private DES(byte[] key) {
        this.key = key.clone();
    }

    /**
     * @return the cipher of SnapDrive for UNIX's password files
     */
    public static DES getSnapdriveUnixCipher() {
        return new DES(SNAPDRIVE_UNIX_KEY);
    }

    /**
     * @return a stream of the decrypted content of the given encrypted stream; closing it closes the given stream
     */
    public InputStream decrypt(InputStream encrypted) throws IOException {
        return new CipherInputStream(encrypted, createCipher(Cipher.DECRYPT_MODE));
    }

    /**
     * @return a stream that encrypts what is written to it into the given stream; it must be closed to write the
     *         last block, which also closes the given stream
     */
    public OutputStream encrypt(OutputStream plain) throws IOException {
        return new CipherOutputStream(plain, createCipher(Cipher.ENCRYPT_MODE));
    }

    private Cipher createCipher(int mode) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException("DES cipher unavailable: " + e.getMessage(), e);
        }
    }
}
