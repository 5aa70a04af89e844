package app.imageloader;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Holds the app's built-in cipher key and its encrypt/decrypt calls. The built-in key and the
 * cipher it belongs to are not part of this source and are not recovered here: key is null, and
 * both calls refuse with InvalidKeyException. No string is decoded, so callers take their own
 * error paths.
 */
public class CipherUtil {

	public static final String key = null;

	public static String encrypt(String key, String s) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {
		throw new InvalidKeyException("Built-in cipher key not available");
	}

	public static String decrypt(String key, String hex) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {
		throw new InvalidKeyException("Built-in cipher key not available");
	}
}
