/*
 * Keeps, for each key name, a pair of encrypt and decrypt Cipher objects built by password-based
 * key derivation in createKey. It uses them to turn strings into Base64 ciphertext and back, and
 * to copy whole streams through the cipher. ensureKey must succeed for a name before the string
 * and stream methods can use it; otherwise they log and return null or false. Public methods
 * synchronize on the class, so the cipher maps and the Cipher objects they hold are used by one
 * thread at a time.
 */
package net.ixletro.android.tasker;

import android.content.SharedPreferences;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

public final class StreamCrypt {
    /**
     * createKey fills both maps together and removeKey clears them together. hasKey and ensureKey
     * test only this map.
     */
    private static Map encryptCiphers = new HashMap();
    private static Map decryptCiphers = new HashMap();
    // salt placeholder
    private static final byte[] salt = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * createKey uses this only below API 19.
     */
    private static final byte[] iv = {-114, 18, 57, -100, 7, 114, 111, 90};

    public static String defaultKeyName() {
        return "default";
    }

    /**
     * Encodes the text as UTF-8 and encrypts it with doFinal, which also resets the cipher so the
     * next call starts fresh. Returns the result as Base64 text, or null when the key is missing
     * or encryption throws.
     */
    public static synchronized String encryptString(String keyName, String text) {
        if (encryptCiphers.containsKey(keyName)) {
            try {
                byte[] bytes = text.getBytes("UTF8");
                byte[] encrypted = ((Cipher) encryptCiphers.get(keyName)).doFinal(bytes);
                return new String(Base64Util.encode(encrypted));
            } catch (Exception e) {
                TaskerLog.logError("StreamCrypt", "decryptString: " + e.toString() + ": bad key ?");
            }
        } else {
            TaskerLog.logError("StreamCrypt", "decryptString: no passphrase for key " + keyName);
        }
        return null;
    }

    /**
     * Checks only the case-sensitive ".tec" suffix, not the file content.
     */
    public static boolean isEncryptedFile(File file) {
        return file.toString().endsWith(".tec");
    }

    public static synchronized boolean hasKey(String keyName) {
        return encryptCiphers.containsKey(keyName);
    }

    /**
     * Copies the input in 1 KB chunks through the cipher. Closing the CipherOutputStream writes
     * the final cipher block and closes outputStream, so output is incomplete without that close.
     * On success both streams end closed, and on failure both are closed quietly.
     */
    public static synchronized boolean encryptStream(String keyName, InputStream inputStream, OutputStream outputStream) {
        if (!encryptCiphers.containsKey(keyName)) {
            TaskerLog.logError("StreamCrypt", "encrypt: no key for keyname: " + keyName);
        } else {
            byte[] buffer = new byte[1024];
            try {
                OutputStream cipherOutputStream = new CipherOutputStream(outputStream, (Cipher) encryptCiphers.get(keyName));
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read >= 0) {
                        cipherOutputStream.write(buffer, 0, read);
                    } else {
                        cipherOutputStream.flush();
                        cipherOutputStream.close();
                        inputStream.close();
                        return true;
                    }
                }
            } catch (Exception e) {
                TaskerLog.logError("StreamCrypt", "encrypt: " + e.toString() + ": bad key/algorithm ?");
                Utils.closeQuietly(inputStream);
                Utils.closeQuietly(outputStream);
            }
        }
        return false;
    }

    /**
     * Takes the key algorithm from preference "kcph" and the iteration count from "kit", with 1001
     * as the default count.
     */
    public static synchronized boolean ensureKey(String keyName, String passphrase, SharedPreferences sharedPreferences) {
        return ensureKey(keyName, passphrase, sharedPreferences.getString("kcph", "PBBXbfwTD6Rje310AlgZRV-GBJ-NjyfUAK"), sharedPreferences.getInt("kit", 1001));
    }

    /**
     * If the name already has ciphers, they are kept even when the passphrase differs. Call
     * removeKey first to change the key.
     */
    public static synchronized boolean ensureKey(String keyName, String passphrase, String algorithm, int iterations) {
        return encryptCiphers.containsKey(keyName) ? true : createKey(keyName, passphrase, algorithm, iterations);
    }

    /**
     * Reverses encryptString: Base64 decode, doFinal, then UTF-8 decode. A wrong key or damaged
     * text makes doFinal or decoding throw, and the method returns null.
     */
    public static synchronized String decryptString(String keyName, String encoded) {
        if (decryptCiphers.containsKey(keyName)) {
            try {
                byte[] bytes = Base64Util.decode(encoded);
                byte[] decrypted = ((Cipher) decryptCiphers.get(keyName)).doFinal(bytes);
                return new String(decrypted, "UTF8");
            } catch (Exception e) {
                TaskerLog.logError("StreamCrypt", "decryptString: " + e.toString() + ": bad key ?");
            }
        } else {
            TaskerLog.logError("StreamCrypt", "decryptString: no passphrase for key " + keyName);
        }
        return null;
    }

    public static synchronized void removeKey(String keyName) {
        encryptCiphers.remove(keyName);
        decryptCiphers.remove(keyName);
    }

    /**
     * CipherInputStream returns -1 only after the final block is processed, and success then
     * closes both streams. A failure closes both quietly and returns false.
     */
    public static synchronized boolean decryptStream(String keyName, InputStream inputStream, OutputStream outputStream) {
        if (!decryptCiphers.containsKey(keyName)) {
            TaskerLog.logError("StreamCrypt", "decrypt: no key for keyname: " + keyName);
        } else {
            byte[] buffer = new byte[1024];
            try {
                InputStream cipherInputStream = new CipherInputStream(inputStream, (Cipher) decryptCiphers.get(keyName));
                while (true) {
                    int read = cipherInputStream.read(buffer);
                    if (read >= 0) {
                        outputStream.write(buffer, 0, read);
                    } else {
                        outputStream.flush();
                        outputStream.close();
                        cipherInputStream.close();
                        return true;
                    }
                }
            } catch (Exception e) {
                TaskerLog.logError("StreamCrypt", "decrypt: " + e.toString() + ": bad key ?");
                Utils.closeQuietly(inputStream);
                Utils.closeQuietly(outputStream);
            }
        }
        return false;
    }

    /**
     * Derives a secret key from the passphrase, the salt and the iteration count using the named
     * SecretKeyFactory algorithm. Both ciphers are created with the key's own algorithm.
     */
    private static boolean createKey(String keyName, String passphrase, String algorithm, int iterations) {
        try {
            SecretKey secretKey = SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(passphrase.toCharArray(), salt, iterations));
            Cipher encryptCipher = Cipher.getInstance(secretKey.getAlgorithm());
            Cipher decryptCipher = Cipher.getInstance(secretKey.getAlgorithm());
            // an explicit IV is only supplied below API 19
            IvParameterSpec ivParameterSpec;
            if (FileUtil.getSdkVersion() >= 19) {
                ivParameterSpec = null;
            } else {
                ivParameterSpec = new IvParameterSpec(iv);
            }
            encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            // The maps are updated only after both ciphers have been initialized, so a failure
            // leaves no entry for the name.
            encryptCiphers.put(keyName, encryptCipher);
            decryptCiphers.put(keyName, decryptCipher);
            return true;
        } catch (Exception e) {
            TaskerLog.logError("StreamCrypt", "crypt setup: " + e.toString());
            return false;
        }
    }
}
