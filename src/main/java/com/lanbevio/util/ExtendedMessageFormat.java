package com.lanbevio.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces <code>{n}</code> placeholders with the string form of the n-th argument. Unlike
 * {@link java.text.MessageFormat}, quotes are kept as written and a null argument gives an empty
 * string; a placeholder with no argument is left as it is.
 */
public final class ExtendedMessageFormat {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");

    private ExtendedMessageFormat() {
    }

    /**
     * Example: pattern {0}/{1}/{2} with args a and null gives a//{2}.
     */
    public static String format(String pattern, Object[] args) {
        Matcher matcher = PLACEHOLDER.matcher(pattern);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            // \d+ can exceed the int range, and parseInt then throws NumberFormatException.
            int index = Integer.parseInt(matcher.group(1));
            String value = matcher.group();
            if (index < args.length)
                value = (args[index] != null) ? args[index].toString() : "";
            // quoteReplacement keeps $ and backslash literal instead of reading them as group
            // references.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }
}
