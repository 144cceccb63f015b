package com.eltevik.save.util;

import android.database.DatabaseUtils;
import android.text.Html;

/**
 * Utility methods for Strings. 
 *
 */
public class StringUtils {

	/**
	 * Convenience method for getting a styled trademark symbol. 
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static String trademark() {
		return Html.fromHtml(new String("&trade;")).toString();
	}
	
	@SuppressWarnings("deprecation")
	public static String bullet() {
		return Html.fromHtml(new String("&bull;")).toString();
	}
	
	@SuppressWarnings("deprecation")
	public static String doubleQuote() {
		return Html.fromHtml(new String("&quot;")).toString();
	}
	
	// SQL-escapes the string and replaces the surrounding quotes with % wildcards
	public static String escapeForLikeStatements(String sql) {
		// sqlEscapeString wraps the text in single quotes and doubles any inner quote. Swapping
		// the two outer quotes for % turns "ab" into "%ab%". An empty string gives "%%", which
		// matches every row.
		char[] chars = DatabaseUtils.sqlEscapeString(sql).toCharArray();
		chars[0] = '%';
		chars[chars.length - 1] = '%';
		return String.copyValueOf(chars);
	}
	
}
