package com.solrevex.backend.commons.util;

import com.solrevex.backend.commons.exception.ErrorKeyV1;
import com.solrevex.backend.commons.exception.ErrorKeys;
import com.solrevex.backend.commons.exception.IllegalArgumentServiceException;
import com.solrevex.backend.commons.exception.ServiceException;

import java.util.Collection;
import java.util.function.Supplier;

/**
 * Utility methods that conditionally throw exceptions if certain conditions are not met.
 */
public final class Validation {

    private Validation() {
        // Throws even when the constructor is reached through reflection.
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Validate that the provided String is either null or has text. This is typically used for validating nullable
     * String fields. Note that this is a shorthand for {@link #hasText(String, ErrorKeyV1, String, String...)} using {@link
     * ErrorKeys#GENERIC_ILLEGAL_ARGUMENT}
     *
     * @param value  the String to check
     * @param errMsg the error to throw in case the validation fails
     * @throws IllegalArgumentServiceException if {@code value} is neither {@code null} nor has any text (see {@link String#isEmpty()} or only consists of
     *                                         whitespace.
     */
    public static void isNullOrHasText(final String value, final String errMsg) throws IllegalArgumentServiceException {

        isNullOrHasText(value, ErrorKeys.GENERIC_ILLEGAL_ARGUMENT, errMsg);
    }

    /**
     * Validate that the provided String is either null or has text. This is typically used for validating nullable
     * String fields.
     *
     * @param value  the String to check
     * @param errKey the error key to throw in case the validation fails
     * @param errMsg the error to throw in case the validation fails
     * @throws IllegalArgumentServiceException if {@code value} is neither {@code null} nor has any text (see {@link String#isEmpty()} or only consists of
     *                                         whitespace.
     */
    public static void isNullOrHasText(final String value, final ErrorKeyV1 errKey, final String errMsg)
            throws IllegalArgumentServiceException {

        if (value != null) {
            // Only non-null values are checked, so null passes while "" or "  " fail. A null
            // errKey falls back to GENERIC_CANNOT_BE_BLANK here, not GENERIC_ILLEGAL_ARGUMENT.
            hasText(value, errKey, errMsg);
        }
    }

    /**
     * Validate that the provided String does not contain the forbidden strings. Note that this is a
     * shorthand for {@link #doesNotContain(String, ErrorKeyV1, String, String...)} using {@link
     * ErrorKeys#GENERIC_ILLEGAL_ARGUMENT}
     *
     * @param value  the String to check
     * @param errMsg the error message to throw in case the validation fails
     * @param invalidString  the array of invalid strings to check in the provided String
     * @throws IllegalArgumentServiceException if {@code value} contains any invalid strings
     */
    public static void doesNotContain(final String value, final String errMsg, final String ...invalidString)
            throws IllegalArgumentServiceException {
        doesNotContain(value, ErrorKeys.GENERIC_ILLEGAL_ARGUMENT, errMsg, invalidString);
    }

    /**
     * Validate that the provided String does not contain the forbidden strings.
     *
     * @param value         the String to check
     * @param errKey        the error key to throw in case the validation fails
     * @param errMsg        the error message to throw in case the validation fails
     * @param invalidString the array of invalid strings to check in the provided value
     * @throws IllegalArgumentServiceException if {@code value} contains any invalid strings
     */
    public static void doesNotContain(final String value, final ErrorKeyV1 errKey, final String errMsg, final String ...invalidString)
            throws IllegalArgumentServiceException {

        // An empty invalidString list never touches value. Otherwise value must be non-null, and a
        // null entry fails inside contains. An empty entry always matches.
        for (var particularInvalidStr : invalidString) {
            if (value.contains(particularInvalidStr)) {
                // The first match wins and is appended to the message. For example, errMsg "Bad
                // name" with "/" gives "Bad name: '/'".
                throw new IllegalArgumentServiceException(errKey == null ? ErrorKeys.GENERIC_ILLEGAL_ARGUMENT : errKey,
                        errMsg + String.format(": '%s'", particularInvalidStr), particularInvalidStr);
            }
        }
    }

    /**
     * Validate that the provided String has text. Note that this is a
     * shorthand for {@link #hasText(String, ErrorKeyV1, String, String...)} using {@link
     * ErrorKeys#GENERIC_CANNOT_BE_BLANK} and "Argument cannot be blank"
     *
     * @param value  the String to check
     * @throws ServiceException if {@code value} is either {@code null} or does not have any text (see {@link String#isEmpty()} or only consists of
     *                          whitespace.
     */
    public static void hasText(final String value) throws ServiceException {

        hasText(value, ErrorKeys.GENERIC_CANNOT_BE_BLANK, "Argument cannot be blank");
    }

    /**
     * Validate that the provided String has text. Note that this is a
     * shorthand for {@link #hasText(String, ErrorKeyV1, String, String...)} using {@link
     * ErrorKeys#GENERIC_CANNOT_BE_BLANK}
     *
     * @param value  the String to check
     * @param errMsg the error to throw in case the validation fails
     * @throws IllegalArgumentServiceException if {@code value} is either {@code null} or does not have any text (see {@link String#isEmpty()} or only consists of
     *                                         whitespace.
     */
    public static void hasText(final String value, final String errMsg, String ...params) throws IllegalArgumentServiceException {

        // params become the exception's i18n arguments.
        hasText(value, ErrorKeys.GENERIC_CANNOT_BE_BLANK, errMsg, params);
    }

    /**
     * Validate that the provided String has text.
     *
     * @param value  the String to check
     * @param errKey the error key to throw in case the validation fails
     * @param errMsg the error to throw in case the validation fails
     * @throws IllegalArgumentServiceException if {@code value} is either {@code null} or does not have any text (see {@link String#isEmpty()} or only consists of
     *                                         whitespace.
     */
    public static void hasText(final String value, final ErrorKeyV1 errKey, final String errMsg, String ...params)
            throws IllegalArgumentServiceException {
        // Null and blank input are treated alike. A null errKey falls back to
        // GENERIC_CANNOT_BE_BLANK.
        if (!checkHasText(value)) {
            throw new IllegalArgumentServiceException(errKey == null ? ErrorKeys.GENERIC_CANNOT_BE_BLANK : errKey, errMsg, params);
        }
    }

    /**
     * Validate that the provided String has text.
     *
     * @param value  the String to check
     * @param errMsg the error message to throw in case the validation fails
     * @throws ServiceException if {@code value} is either {@code null} or does not have any text (see {@link String#isEmpty()} or only consists of
     *                          whitespace.
     */
    public static void hasTextError(final String value, final String errMsg) throws ServiceException {
        try {
            hasText(value, ErrorKeys.GENERIC_CANNOT_BE_BLANK, errMsg);
        } catch (IllegalArgumentServiceException e) {
            // Only the message survives; the error key and arguments are dropped.
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Validate that the provided Object is not null.
     *
     * @param value  the Object to check
     * @throws IllegalArgumentServiceException if {@code value} is {@code null}
     */
    public static void notNull(final Object value) throws IllegalArgumentServiceException {

        // Passes GENERIC_CANNOT_BE_NULL explicitly, because a null key below would fall back to
        // GENERIC_ILLEGAL_ARGUMENT instead.
        notNull(value, ErrorKeys.GENERIC_CANNOT_BE_NULL, "Argument cannot be null");
    }

    /**
     * Validate that the provided Object is not null.
     *
     * @param value  the Object to check
     * @param errMsg the error message to throw in case the validation fails
     * @param params the arguments of the error message
     * @throws IllegalArgumentServiceException if {@code value} is {@code null}
     */
    public static void notNull(final Object value, final String errMsg, String ...params) throws IllegalArgumentServiceException {

        notNull(value, ErrorKeys.GENERIC_CANNOT_BE_NULL, errMsg, params);
    }

    /**
     * Validate that the provided Object is not null.
     *
     * @param value  the Object to check
     * @param errKey the error key to throw in case the validation fails
     * @param errMsg the error message to throw in case the validation fails
     * @throws IllegalArgumentServiceException if {@code value} is {@code null}
     */
    public static void notNull(final Object value, final ErrorKeyV1 errKey, final String errMsg, String ...params)
            throws IllegalArgumentServiceException {

        if (value == null) {
            // The fallback key for a null errKey is GENERIC_ILLEGAL_ARGUMENT, not
            // GENERIC_CANNOT_BE_NULL.
            throw new IllegalArgumentServiceException(errKey == null ? ErrorKeys.GENERIC_ILLEGAL_ARGUMENT : errKey, errMsg, params);
        }
    }

    /**
     * Validate that only one of the provided Objects is null.
     *
     * @param value1 the first Object to check
     * @param value2 the second Object to check
     * @param errMsg the error message to throw in case the validation fails
     * @throws IllegalArgumentServiceException if both {@code value1} and {@code value2} are {@code null} or neither of them is {@code null}
     */
    public static void isNullXOR(final Object value1, final Object value2, final String errMsg) throws IllegalArgumentServiceException {

        isNullXOR(value1, value2, ErrorKeys.GENERIC_ILLEGAL_ARGUMENT, errMsg);
    }

    /**
     * Validate that only one of the provided Objects is null.
     *
     * @param value1 the first Object to check
     * @param value2 the second Object to check
     * @param errKey the error key to throw in case the validation fails
     * @param errMsg the error message to throw in case the validation fails
     * @throws IllegalArgumentServiceException if both {@code value1} and {@code value2} are {@code null} or neither of them is {@code null}
     */
    public static void isNullXOR(final Object value1, final Object value2, final ErrorKeyV1 errKey, final String errMsg)
            throws IllegalArgumentServiceException {

        final boolean first = value1 == null;
        final boolean second = value2 == null;

        // Equal flags mean both values are null or both are set. (null, x) passes, while (null,
        // null) and (x, y) throw.
        if (first == second) {
            throw new IllegalArgumentServiceException(errKey == null ? ErrorKeys.GENERIC_ILLEGAL_ARGUMENT : errKey, errMsg);
        }
    }

    /**
     * Validate that only one of the provided Objects is null.
     *
     * @param value1 the first Object to check
     * @param value2 the second Object to check
     * @param errMsg the error message to throw in case the validation fails
     * @throws ServiceException if both {@code value1} and {@code value2} are {@code null} or neither of them is {@code null}
     */
    public static void isNullXORError(final Object value1, final Object value2, final String errMsg) throws ServiceException {
        try {
            isNullXOR(value1, value2, null, errMsg);
        } catch (IllegalArgumentServiceException e) {
            // The caught exception is discarded and a plain ServiceException without a key is
            // thrown.
            throw new ServiceException(errMsg);
        }
    }

    /**
     * Validate that the provided Object is not null.
     *
     * @param value  the Object to check
     * @param errMsg the error message to throw in case the validation fails
     * @throws ServiceException if {@code value} is {@code null}
     */
    public static void notNullError(final Object value, final String errMsg) throws ServiceException {
        if (value == null) {
            // Unlike notNull, this throws a plain ServiceException with no key or arguments.
            throw new ServiceException(errMsg);
        }
    }

    /**
     * Validate that the provided String is a valid UUID.
     *
     * @param uuid   the string to verify
     * @param errKey the error key to throw in case the validation fails
     * @param errMsg the error message to throw in case the validation fails
     * @throws IllegalArgumentServiceException if {@code uuid} is not a valid UUID
     */
    public static void confirmUUID(final String uuid, final ErrorKeyV1 errKey, final String errMsg) throws IllegalArgumentServiceException {

        try {
            // The parsed UUID is discarded. Null and malformed input both end up under errKey, or
            // GENERIC_NOT_A_UUID when errKey is null, with uuid, possibly null, as the argument.
            ConversionUtil.toUUID(uuid);
        } catch (ServiceException e) {
            throw new IllegalArgumentServiceException(errKey == null ? ErrorKeys.GENERIC_NOT_A_UUID : errKey, errMsg, uuid);
        }
    }

    /**
     * Verify that at least one of the provided values is not null.
     *
     * @param values the Objects to verify
     * @param errMsg the error message to throw in case the validation fails
     * @throws IllegalArgumentServiceException if all values within {@code values} are {@code null}
     */
    public static void atLeastOneNotNull(Iterable<?> values, String errMsg) throws IllegalArgumentServiceException {
        atLeastOneNotNull(values, ErrorKeys.GENERIC_ILLEGAL_ARGUMENT, errMsg);
    }

    /**
     * Verify that at least one of the provided values is not null.
     *
     * @param values the Objects to verify
     * @param errKey the error key to throw in case the validation fails
     * @param errMsg the error message to throw in case the validation fails
     * @throws IllegalArgumentServiceException if all values within {@code values} are {@code null}
     */
    public static void atLeastOneNotNull(Iterable<?> values, ErrorKeyV1 errKey, String errMsg) throws IllegalArgumentServiceException {
        // Returns at the first non-null element. An empty iterable throws, and a null iterable
        // fails on iteration.
        for (Object val : values) {
            if (val != null) {
                return;
            }
        }

        throw new IllegalArgumentServiceException(errKey == null ? ErrorKeys.GENERIC_ILLEGAL_ARGUMENT : errKey, errMsg);
    }

    /**
     * Verify that all provided Strings have text.
     *
     * @param values the Objects to verify
     * @param errMsg the error message to throw in case the validation fails
     * @throws IllegalArgumentServiceException if any of {@code values} does not have any text (see {@link String#isEmpty()} or only consists of whitespace.
     */
    public static void allHaveText(Iterable<String> values, String errMsg) throws IllegalArgumentServiceException {
        allHaveText(values, ErrorKeys.GENERIC_ILLEGAL_ARGUMENT, errMsg);
    }

    /**
     * Verify that all provided Strings have text.
     *
     * @param values the Objects to verify
     * @param errKey the error key to throw in case the validation fails
     * @param errMsg the error message to throw in case the validation fails
     * @throws IllegalArgumentServiceException if any of {@code values} does not have any text (see {@link String#isEmpty()} or only consists of whitespace.
     */
    public static void allHaveText(Iterable<String> values, ErrorKeyV1 errKey, String errMsg) throws IllegalArgumentServiceException {
        // A null or empty iterable passes. Otherwise the first null or blank element throws, and a
        // null errKey falls back to GENERIC_CANNOT_BE_BLANK through hasText.
        if (values != null) {
            for (String group : values) {
                Validation.hasText(group, errKey, errMsg);
            }
        }
    }

    /**
     * Verify that the provided collection is not null or empty.
     *
     * @param values the collection to verify
     * @param errMsg the error message to throw in case the validation fails
     * @throws IllegalArgumentServiceException if {@code values} is null or empty
     */
    public static void notNullOrEmpty(final Collection<?> values, final String errMsg) throws IllegalArgumentServiceException {
        notNullOrEmpty(values, ErrorKeys.GENERIC_ILLEGAL_ARGUMENT, errMsg);
    }

    /**
     * Verify that the provided collection is not null or empty.
     *
     * @param values the collection to verify
     * @param errKey the error key to throw in case the validation fails
     * @param errMsg the error message to throw in case the validation fails
     * @throws IllegalArgumentServiceException if {@code values} is null or empty
     */
    public static void notNullOrEmpty(final Collection<?> values, final ErrorKeyV1 errKey, final String errMsg) throws IllegalArgumentServiceException {
        // The null check must come first so isEmpty is never called on null.
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentServiceException(errKey == null ? ErrorKeys.GENERIC_ILLEGAL_ARGUMENT : errKey, errMsg);
        }
    }

    /**
     * Verify that a condition is fulfilled.
     *
     * @param condition the condition to verify
     * @param errMsg the message supplier to create the error message to throw in case the verification fails
     * @throws IllegalArgumentServiceException if {@code condition} was false
     */
    public static void verifyCondition(final boolean condition, Supplier<String> errMsg) throws IllegalArgumentServiceException {
        verifyCondition(condition, ErrorKeys.GENERIC_ILLEGAL_ARGUMENT, errMsg);
    }

    /**
     * Verify that a condition is fulfilled.
     *
     * @param condition the condition to verify
     * @param errKey the error key to throw in case the verification fails
     * @param errMsg the message supplier to create the error message to throw in case the verification fails
     * @throws IllegalArgumentServiceException if {@code condition} was false
     */
    public static void verifyCondition(final boolean condition, final ErrorKeyV1 errKey, Supplier<String> errMsg)
            throws IllegalArgumentServiceException {
        if (!condition) {
            // The supplier is called only on failure, so building the message costs nothing when
            // the condition holds.
            throw new IllegalArgumentServiceException(errKey == null ? ErrorKeys.GENERIC_ILLEGAL_ARGUMENT : errKey,
                    errMsg.get());
        }
    }

    //
    // utility methods
    //

    public static boolean checkHasText(final String str) {
        // isEmpty is a shortcut, since containsText also returns false for "".
        return str != null && !str.isEmpty() && containsText(str);
    }

    private static boolean containsText(final CharSequence str) {
        final int strLen = str.length();
        for (int i = 0; i < strLen; i++) {
            // Character.isWhitespace does not count U+00A0 (no-break space), so a string made only
            // of that character counts as text.
            if (!Character.isWhitespace(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

}
