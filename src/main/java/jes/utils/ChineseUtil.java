package jes.utils;

public class ChineseUtil {

	/** Full-width (全角) ASCII forms and the ideographic space to their half-width (半角) forms. */
	public static String qj2bj(String text) {
		if (text == null) {
			return null;
		}
		char[] cs = text.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] == '\u3000') {
				cs[i] = ' ';
			} else if (cs[i] >= '\uFF01' && cs[i] <= '\uFF5E') {
				cs[i] -= 0xFEE0;
			}
		}
		return new String(cs);
	}
}
