package com.mx.utils;

public final class Utils {

	private Utils() {
	}

	/**
	 * Escapes text for an SQL string literal: each single quote is doubled.
	 */
	public static String sqliteEscape(String text) {
		return text == null ? null : text.replace("'", "''");
	}
}
