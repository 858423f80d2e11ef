package phb.cet.utils;

import java.security.SecureRandom;

public class RandomUtil {

	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private static final SecureRandom random = new SecureRandom();

	/**
	 * A random string of letters and digits, e.g. for the nonce of a WeChat pay request.
	 */
	public static String generateString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		return sb.toString();
	}
}
