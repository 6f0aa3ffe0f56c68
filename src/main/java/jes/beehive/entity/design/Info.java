package jes.beehive.entity.design;

/**
 * The '#'-separated info texts of rows, columns and cells (one sheet cell each).
 */
final class Info {

	private Info() {
	}

	/** Joins the parts with '#', null as "". */
	static String join(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append('#');
			}
			sb.append(parts[i] == null ? "" : parts[i]);
		}
		return sb.toString();
	}

	static String[] split(String info) {
		return info == null ? new String[0] : info.split("#", -1);
	}

	static String get(String[] parts, int i, String current) {
		return i < parts.length ? parts[i] : current;
	}

	/** A blank part keeps the current number; anything else must be an integer. */
	static int getInt(String[] parts, int i, int current, String name) {
		String s = get(parts, i, "").trim();
		if (s.isEmpty()) {
			return current;
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("[" + name + "]不是整数：" + s);
		}
	}
}
