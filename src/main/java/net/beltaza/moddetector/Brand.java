package net.beltaza.moddetector;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.bukkit.entity.Player;

/**
 * Getting the client brand - from the API if the server has it, otherwise from the
 * payload itself.
 */
final class Brand {

	/** Longest brand that is kept; longer ones are cut. */
	static final int MAX_LENGTH = 256;

	private Brand() {}

	/* Player#getClientBrandName() looked up by reflection, null where the server lacks it. */
	private static final Method GETTER = sucheGetter();

	private static Method sucheGetter() {
		try {
			return Player.class.getMethod("getClientBrandName");
		} catch (NoSuchMethodException nie) {
			return null; // no API method - the plugin message is the way
		}
	}

	static boolean fromApi() {
		return GETTER != null;
	}

	static String fromPlayer(Player player) {
		if (GETTER == null || player == null) return null;
		try {
			// An empty brand from the API counts as no brand.
			return GETTER.invoke(player) instanceof String s && !s.isEmpty() ? cap(s) : null;
		} catch (ReflectiveOperationException | RuntimeException re) {
			return null;
		}
	}

	/**
	 * Brand string out of a payload. If it has a valid length prefix at the front, that
	 * many bytes are the brand; otherwise the whole payload is taken as the brand.
	 */
	static String decode(byte[] payload) {
		if (payload == null || payload.length == 0) return null;
		// VarInt length prefix (1-5 bytes)
		int length = 0;
		int shift = 0;
		int i = 0;
		boolean prefixOkay = false;
		// The VarInt prefix is read from at most 5 bytes. If the fifth byte still has its 0x80
		// continuation bit, prefixOkay stays false and the whole payload is used as the brand.
		while (i < payload.length && i < 5) {
			int b = payload[i++] & 0xFF;
			length |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				prefixOkay = true;
				break;
			}
			shift += 7;
		}
		String brand;
		// On the fifth byte, shift is 28, so its high bits can land in the sign bit and make
		// length negative. A negative length, or one longer than the bytes left after the prefix,
		// falls back to the raw payload.
		if (prefixOkay && length >= 0 && length <= payload.length - i) {
			brand = new String(payload, i, length, StandardCharsets.UTF_8);
		} else {
			brand = new String(payload, StandardCharsets.UTF_8); // raw as a brand
		}
		return brand.isEmpty() ? null : cap(brand);
	}

	/** Cuts the brand to MAX_LENGTH characters. */
	private static String cap(String brand) {
		return brand.length() > MAX_LENGTH ? brand.substring(0, MAX_LENGTH) : brand;
	}

	/**
	 * A string that can be printed into chat or console - control characters, '&amp;', '%'
	 * and the section sign are dropped, and it is cut at maxLength with "..." appended.
	 */
	static String safe(String text, int maxLength) {
		if (text == null) return "";
		StringBuilder sb = new StringBuilder(Math.min(text.length(), maxLength));
		int i = 0;
		// The limit counts kept characters, so dropped characters do not use it up. The result can
		// be maxLength plus the 3 characters of "...".
		while (i < text.length() && sb.length() < maxLength) {
			char c = text.charAt(i);
			if (!Character.isISOControl(c) && c != '&' && c != '%' && c != '\u00A7') {
				sb.append(c);
			}
			i++;
		}
		// "..." is added whenever input was left unread, even if everything left would have been
		// dropped.
		if (i < text.length()) sb.append("...");
		return sb.toString();
	}
}
