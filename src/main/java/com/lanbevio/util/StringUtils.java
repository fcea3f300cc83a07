package com.lanbevio.util;

import java.util.StringTokenizer;

public final class StringUtils {

    private StringUtils() {
    }

    /** Returns true for "true", "yes", "on" or "1" in any case; false for null or anything else. */
    public static boolean booleanFromString(String value) {
        // Only "1" counts as numeric, so "0" and other numbers give false. Padded values such as "
        // yes " also give false.
        return value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")
            || value.equalsIgnoreCase("on") || value.equals("1"));
    }

    /** Parses a list of byte values separated by '.', such as "192.168.0.1". */
    public static byte[] bytesFromByteList(String list) throws NumberFormatException {
        // Surrounding space is trimmed. Consecutive dots yield no empty element, so "1..2" gives
        // two bytes.
        StringTokenizer tokens = new StringTokenizer(list.trim(), ".");
        byte[] bytes = new byte[tokens.countTokens()];
        for (int i = 0; i < bytes.length; i++) {
            int value = Integer.parseInt(tokens.nextToken());
            if (value < 0 || value > 255)
                throw new NumberFormatException("Not a byte value: " + value);
            // Values 128 to 255 become negative bytes; for example, 192 is stored as -64.
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    /** Replaces the five characters that XML reserves with their entities. */
    public static String escapeXml(String value) {
        StringBuffer buffer = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': buffer.append("&amp;"); break;
                case '<': buffer.append("&lt;"); break;
                case '>': buffer.append("&gt;"); break;
                case '"': buffer.append("&quot;"); break;
                case '\'': buffer.append("&#39;"); break;
                default: buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * Returns the element at the index of a delimited path, or null when the path is null or the
     * index is out of range. A leading delimiter is skipped, so element 0 of "/foo/bar" is "foo".
     */
    public static String getElement(String path, int index, char delim) {
        if (path == null || index < 0)
            return null;
        // For "/foo/bar" and index 1, start is 1. The loop moves it past the '/' at 4 to 5, and
        // with no later delimiter the result is "bar".
        int start = (path.length() > 0 && path.charAt(0) == delim) ? 1 : 0;
        for (int i = 0; i < index; i++) {
            start = path.indexOf(delim, start) + 1;
            // indexOf returned -1, so the path has fewer than index + 1 elements.
            if (start == 0)
                return null;
        }
        int end = path.indexOf(delim, start);
        // An empty path gives "" for index 0, as does a trailing delimiter for the element after
        // it.
        return (end < 0) ? path.substring(start) : path.substring(start, end);
    }

    /** Returns true if the value is non-null and not empty. */
    public static boolean isNonEmpty(String value) {
        return value != null && value.length() > 0;
    }

    /** Returns the part before the first separator, or the whole value if there is none. */
    public static String substringBefore(String value, String separator) {
        int index = value.indexOf(separator);
        return (index < 0) ? value : value.substring(0, index);
    }

    /** Upper-cases the first letter and lower-cases the rest, so "POST" gives "Post". */
    public static String toSentenceCase(String value) {
        // Guards charAt(0) on empty input; a null value still throws NullPointerException.
        if (value.length() == 0)
            return value;
        return Character.toUpperCase(value.charAt(0)) + value.substring(1).toLowerCase();
    }

    /** Trims the value; null stays null. */
    public static String trim(String value) {
        return (value != null) ? value.trim() : null;
    }
}
