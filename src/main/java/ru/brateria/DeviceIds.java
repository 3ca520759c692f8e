/*
 * Derives two device identifiers from ANDROID_ID: a 64-hex-character secret and a version 4 UUID,
 * each taken from SHA-256 of a fixed prefix plus the normalized ID, so both stay stable while
 * ANDROID_ID does. When the ID is missing, too short or equal to the rejected constant, both fall
 * back to random values that change on every call.
 */
package ru.brateria;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

public final class DeviceIds {

	private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

	private DeviceIds() {
	}

	public static String readAndroidId(Context context) {
		try {
			String value = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (value != null) {
				value = value.trim().toLowerCase(java.util.Locale.US);
				// IDs shorter than 8 characters, and the one listed constant, are treated as
				// missing.
				if ((value.length() < 8) || (BROKEN_ANDROID_ID.equals(value))) {
					value = null;
				}
			}
			return value;
		} catch (Exception ignored) {
			return null;
		}
	}

	public static String deviceSecret(Context context) {
		String androidId = readAndroidId(context);
		if (androidId == null) {
			// Two dash-free random UUIDs give 64 hex characters, the same length as the SHA-256
			// hex form.
			return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
		}
		return sha256Hex("easychatru-device-secret-v1:" + androidId);
	}

	public static String installationUuid(Context context) {
		String androidId = readAndroidId(context);
		if (androidId == null) {
			return UUID.randomUUID().toString();
		}
		String hex = sha256Hex("easychatru-installation-v1:" + androidId);
		byte[] bytes = new byte[16];
		for (int i = 0; i < 16; i++) {
			// Only the first 32 hex characters (16 bytes) of the hash are used.
			String pair = hex.substring(i * 2, i * 2 + 2);
			bytes[i] = (byte) Integer.parseInt(pair, 16);
		}
		// Mark as a version 4 UUID with the IETF variant
		bytes[6] = (byte) ((bytes[6] & 15) | 64);
		// Example: 0xAB at index 6 becomes 0x4B, and 0xFF at index 8 becomes 0xBF.
		bytes[8] = (byte) ((bytes[8] & 63) | 128);
		// Bytes 0 to 7 form the high long and bytes 8 to 15 the low long, big-endian; masking with
		// 255 stops negative bytes from sign-extending.
		long msb2 = 0;
		for (int j = 0; j < 8; j++) {
			msb2 = (msb2 << 8) | (((long) bytes[j]) & 255L);
		}
		long lsb = 0;
		for (int j = 8; j < 16; j++) {
			lsb = (lsb << 8) | (((long) bytes[j]) & 255L);
		}
		return new UUID(msb2, lsb).toString();
	}

	public static String sha256Hex(String input) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] bytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
			StringBuilder result = new StringBuilder(bytes.length * 2);
			for (byte by : bytes) {
				// %02x prints a byte as its unsigned value, so -1 gives "ff".
				result.append(String.format(Locale.US, "%02x", by));
			}
			return result.toString();
		} catch (Exception ignored) {
			// If SHA-256 is unavailable, the result is 64 random hex characters rather than a
			// hash.
			return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
		}
	}
}
