/*
 * String helpers for null and blank checks, for cutting Jabber IDs around "@" and "/", and for
 * building a quoted SQL IN list from a collection.
 */
package com.quaririx.telexapp;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helper class with String-related functions
 *
 */
public class StringUtils {

	public static boolean isNull(String string) {
		return string == null;
	}

	public static boolean isNullOrEmpty(String string) {
		return string == null || isEmpty(string);
	}

	public static boolean isEmpty(String string) {
		// Trimming first makes a whitespace-only string count as empty; a null argument throws, so
		// use isNullOrEmpty for values that may be null.
		return "".equals(string.trim());
	}

	public static String getSubstringBefore(String line, String s) {
		int index = line.indexOf(s);
		// The check is index > 0, not >= 0, so a separator at position 0 or no separator at all
		// returns the whole line; ("@host", "@") gives "@host".
		return (index > 0) ? line.substring(0, index) : line;
	}

	public static String getSubstringBeforeLast(String line, String s) {
		int index = line.lastIndexOf(s);
		return (index > 0) ? line.substring(0, index) : line;
	}

	public static String listToQueryLine(Collection collection) {
		// escape single quotes so members can't break out of the SQL literals
		List<String> escaped = new ArrayList<String>();
		for (Object member : collection) {
			escaped.add(String.valueOf(member).replace("'", "''"));
		}
		// For [a, o'b] this gives ('a', 'o''b'); an empty collection gives ('').
		return "('" + TextUtils.join("', '", escaped) + "')";
	}

	public static String getSubstringAfter(String line, String s) {
		int index = line.indexOf(s);
		// Skips exactly one character past the match, so s is expected to be a single character;
		// ("room@conf/nick", "/") gives "nick".
		return (index > 0) ? line.substring(index + 1) : line;
	}

	public static String getLoginFromJID(String jid) {
		// "user@host/res" gives "user".
		return getSubstringBefore(jid, "@");
	}

	public static String getBaseJID(String jid) {
		// "user@host/res" gives "user@host".
		return getSubstringBefore(jid, "/");
	}

	public static String getLoginFromMUCId(String entityID) {
		return getSubstringAfter(entityID, "/");
	}

}
