/*
 * Encrypts and decrypts strings with one AES key kept in the Android Key Store under a fixed
 * alias, and generates that key on first use. encrypt returns Base64 of a packed record: one
 * IV-length byte, the IV, one ciphertext-length byte, then the ciphertext. decrypt reads that same
 * layout back and uses the same key. Both methods get the key through getKey, which reads the key
 * store that the constructor loaded, so a CryptoManager is usable as soon as it is constructed.
 */
package com.caldazo.officecommon;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class CryptoManager
{
    //region Members

    private final boolean isRequireUserAuthentication;
    // Alias for our key in the Android Key Store
    private final String KEY_ALIAS = "CaldaZoKey";
    private final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private final String ALGORITHM = KeyProperties.KEY_ALGORITHM_AES;
    private final String BLOCK_MODE = KeyProperties.BLOCK_MODE_CBC;
    private final String PADDING = KeyProperties.ENCRYPTION_PADDING_PKCS7;
    /**
     * Resolves to "AES/CBC/PKCS7Padding"; it must match the block mode and padding that createKey
     * sets on the key, or cipher.init rejects the key.
     */
    private final String TRANSFORMATION = ALGORITHM + "/" + BLOCK_MODE + "/" + PADDING;
    //keyStore is read-only
    private final KeyStore keyStore;

    //endregion

    //region Constructor

    public CryptoManager(boolean isRequireUserAuthentication) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException
    {
        this.isRequireUserAuthentication = isRequireUserAuthentication;
        //before retrieving a key from the Android Key Store, you will need to initialize your KeyStore instance and load it
        //so you can use it
        keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
    }

    public CryptoManager() throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException
    {
        // Defaults to a key that needs no user authentication; this choice only matters when the
        // key does not exist yet.
        this(false);
    }

    //endregion

    //region Public methods

    public String encrypt(String data) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, IOException, IllegalBlockSizeException, BadPaddingException, UnrecoverableEntryException, KeyStoreException, NoSuchProviderException
    {
        // Null passes through as null, so null values round-trip through encrypt and decrypt.
        if (data == null)
        {
            return null;
        }
        SecretKey secretKey = this.getKey(KEY_ALIAS);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        // The key requires randomized encryption, so the key store picks a fresh IV on each init;
        // it is read back here because decrypt needs it.
        byte[] iv = cipher.getIV();

        // PKCS7 pads to the next 16-byte block, so 5 UTF-8 bytes give 16 bytes of ciphertext and
        // 16 bytes give 32.
        byte[] encryption = cipher.doFinal(data.getBytes("UTF-8"));

        try (ByteArrayOutputStream os = new ByteArrayOutputStream())
        {
            // write(int) stores a single byte; the 16-byte CBC IV fits. For "hi" the record is
            // 1+16+1+16 = 34 bytes, which is 48 Base64 characters.
            os.write(iv.length);
            os.write(iv);
            os.write(encryption.length);
            os.write(encryption);
            return Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);
        }
    }

    public String decrypt(String encryptedBase64) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnrecoverableEntryException, KeyStoreException {
        if (encryptedBase64 == null)
        {
            return null;
        }
        byte[] dataArray = Base64.decode(encryptedBase64, Base64.DEFAULT);
        byte[] iv;
        byte[] encryption;
        try (InputStream in = new ByteArrayInputStream(dataArray)) {
            // An empty decoded array makes read() return -1, so the next line throws
            // NegativeArraySizeException.
            int ivLength = in.read();
            iv = new byte[ivLength];
            in.read(iv);
            // the stored length byte only keeps the low 8 bits, so the ciphertext is taken as the rest of the stream
            in.read();
            // For a ByteArrayInputStream, available() is exactly the number of bytes left.
            encryption = new byte[in.available()];
            in.read(encryption);
        }
        SecretKey secretKey = getKey(KEY_ALIAS);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV must be the one written by encrypt; a different key or altered bytes usually
        // surface as BadPaddingException from doFinal.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
        byte[] decryption = cipher.doFinal(encryption);
        return new String(decryption, "UTF-8");
    }

    //endregion

    //region Private methods

    private SecretKey getKey(String keyAlias) throws UnrecoverableEntryException, KeyStoreException, NoSuchAlgorithmException
    {
        SecretKey secretKey = null;
        // A null protection parameter is passed, as Android Key Store entries need none here.
        KeyStore.Entry key = keyStore.getEntry(keyAlias, null);
        if (key == null)
        {
            // A missing alias makes a new key with the current isRequireUserAuthentication value;
            // an existing key keeps the settings it was created with.
            secretKey = this.createKey(keyAlias);
        }
        else if (key instanceof KeyStore.SecretKeyEntry)
        {
            // An entry of any other type leaves secretKey null, and null is returned.
            secretKey = ((KeyStore.SecretKeyEntry)key).getSecretKey();
        }
        return secretKey;
    }

    private SecretKey createKey(String keyAlias)
    {
        try
        {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            keyGenerator.init(
                    new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                            .setBlockModes(BLOCK_MODE)
                            .setEncryptionPaddings(PADDING)
                            .setUserAuthenticationRequired(isRequireUserAuthentication)
                            .setRandomizedEncryptionRequired(true)
                            .build());
            return keyGenerator.generateKey();
        }
        catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException exception)
        {
            // The checked exceptions are wrapped so that getKey does not have to declare them.
            throw new RuntimeException("Failed to create a symmetric key", exception);
        }
    }

    //endregion
}
