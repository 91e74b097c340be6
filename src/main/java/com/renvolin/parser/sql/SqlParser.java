/*
 * Turns SQL text into its canonical form, so statements that differ only in literal values
 * count as one: numbers and quoted strings become "?", runs of white space become one space.
 * Keywords, identifiers (quoted ones too) and operators are kept as they are.
 */
package com.renvolin.parser.sql;

public class SqlParser {
	/**
	 * e.g. "SELECT A FROM T\n WHERE B = 'X' AND C = 1.5" gives
	 * "SELECT A FROM T WHERE B = ? AND C = ?".
	 */
	public String parse(String sql) {
		StringBuffer sb = new StringBuffer(sql.length());
		int len = sql.length();
		int k = 0;
		while (k < len) {
			char c = sql.charAt(k);
			if (Character.isWhitespace(c)) {
				while (k < len && Character.isWhitespace(sql.charAt(k))) {
					k++;
				}
				if (sb.length() > 0 && k < len) {
					sb.append(' ');
				}
			}
			else if (c == '\'') {
				// a doubled quote inside the literal is an escaped quote
				k++;
				while (k < len) {
					if (sql.charAt(k) == '\'') {
						if (k + 1 < len && sql.charAt(k + 1) == '\'') {
							k += 2;
							continue;
						}
						break;
					}
					k++;
				}
				k++;
				sb.append('?');
			}
			else if (c == '"') {
				int end = sql.indexOf('"', k + 1);
				end = (end < 0) ? len : end + 1;
				sb.append(sql, k, end);
				k = end;
			}
			else if (isNumberStart(sql, k)) {
				while (k < len && (Character.isDigit(sql.charAt(k)) || sql.charAt(k) == '.')) {
					k++;
				}
				// exponent, e.g. 1.5E-3
				if (k < len && (sql.charAt(k) == 'E' || sql.charAt(k) == 'e')) {
					int e = k + 1;
					if (e < len && (sql.charAt(e) == '+' || sql.charAt(e) == '-')) {
						e++;
					}
					if (e < len && Character.isDigit(sql.charAt(e))) {
						k = e;
						while (k < len && Character.isDigit(sql.charAt(k))) {
							k++;
						}
					}
				}
				sb.append('?');
			}
			else if (isIdentifierPart(c)) {
				// a whole word, so digits inside names such as T1 stay
				while (k < len && isIdentifierPart(sql.charAt(k))) {
					sb.append(sql.charAt(k));
					k++;
				}
			}
			else {
				sb.append(c);
				k++;
			}
		}
		return sb.toString();
	}

	private static boolean isNumberStart(String sql, int k) {
		char c = sql.charAt(k);
		if (Character.isDigit(c)) {
			return true;
		}
		// .5, but not the dot of A.B
		return c == '.' && k + 1 < sql.length() && Character.isDigit(sql.charAt(k + 1))
			&& (k == 0 || !isIdentifierPart(sql.charAt(k - 1)));
	}

	private static boolean isIdentifierPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
	}
}
