package com.lanbevio.util.tagext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.ValidationMessage;

/**
 * Base of the translation-time checks of a tag's attributes. Subclasses add a message for each
 * fault to a collection, and the page is refused when any were added.
 */
public abstract class AbstractTagInfo extends TagExtraInfo {

    public ValidationMessage[] validate(TagData data) {
        List errors = new ArrayList();
        validate(data, errors);
        // TagExtraInfo takes null, not an empty array, to mean the attributes are valid.
        if (errors.isEmpty())
            return null;
        ValidationMessage[] messages = new ValidationMessage[errors.size()];
        int n = 0;
        for (Iterator i = errors.iterator(); i.hasNext();)
            messages[n++] = new ValidationMessage(data.getId(), (String) i.next());
        return messages;
    }

    /** Adds a message to the errors for each fault in the attributes. */
    protected abstract void validate(TagData data, Collection errors);

    /** Adds the message when the condition is false. */
    @SuppressWarnings("unchecked")
    protected void validate(TagData data, Collection errors, boolean condition, String message) {
        // The collection is raw, hence the unchecked add. The messages are Strings, which
        // validate(TagData) casts them back to.
        if (!condition)
            errors.add(message);
    }

    protected boolean hasAttribute(TagData data, String name) {
        return data.getAttribute(name) != null;
    }

    /** Checks a required identifier attribute. */
    protected void validateIdentifier(TagData data, Collection errors, String name, boolean requestTime) {
        validate(data, errors, hasAttribute(data, name), "'" + name + "' attribute must be specified");
        // When the attribute is missing this adds nothing more, so only one message results.
        validateOptionalIdentifier(data, errors, name, requestTime);
    }

    protected void validateOptionalIdentifier(TagData data, Collection errors, String name, boolean requestTime) {
        validateOptionalIdentifier(data, errors, name, "", requestTime);
    }

    /**
     * Checks that an attribute, if given, holds only letters, digits, '_' and the extra
     * characters; a request-time value is accepted unchecked when <code>requestTime</code> is
     * true, and refused otherwise.
     */
    protected void validateOptionalIdentifier(TagData data, Collection errors, String name,
                                              String extraChars, boolean requestTime) {
        Object value = data.getAttribute(name);
        // REQUEST_TIME_VALUE is a single shared marker, so identity is the test. Its actual value
        // is unknown at translation time.
        if (value == TagData.REQUEST_TIME_VALUE)
            validate(data, errors, requestTime, "'" + name + "' attribute cannot be a request-time value");
        else if (value != null)
            validate(data, errors, isIdentifier((String) value, extraChars),
                "'" + name + "' attribute is not a valid identifier: " + value);
    }

    /** Checks that an attribute, if given as a literal, is "true" or "false". */
    protected void validateOptionalBooleanAttribute(TagData data, Collection errors, String name) {
        validateOptionalAttribute(data, errors, name, new String[] { "true", "false" });
    }

    /** Checks that an attribute, if given as a literal, is one of the allowed values. */
    protected void validateOptionalAttribute(TagData data, Collection errors, String name, String[] allowedValues) {
        Object value = data.getAttribute(name);
        // A request-time value cannot be known yet and passes unchecked. Matching is
        // case-sensitive, so "TRUE" is refused.
        if (value != null && value != TagData.REQUEST_TIME_VALUE)
            validate(data, errors, Arrays.asList(allowedValues).contains(value),
                "'" + name + "' attribute must be one of " + Arrays.asList(allowedValues) + ": " + value);
    }

    private static boolean isIdentifier(String value, String extraChars) {
        // An empty value is never an identifier.
        if (value.length() == 0)
            return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // isLetterOrDigit accepts any Unicode letter or digit, not only ASCII. A value such as
            // "a-b" passes only when extraChars holds '-'.
            if (!Character.isLetterOrDigit(c) && c != '_' && extraChars.indexOf(c) < 0)
                return false;
        }
        return true;
    }
}
