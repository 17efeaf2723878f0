package dratevio.vpl.wsclient;

public final class JsonUtils {

	/**
	 * Removes one double quote at the start and one at the end, when present: "\"abc\"" gives
	 * "abc".
	 */
	public static String trimDoubleQuotes(String text) {
		if (text.startsWith("\""))
			text = text.substring(1);
		if (text.endsWith("\""))
			text = text.substring(0, text.length() - 1);
		return text;
	}
}
