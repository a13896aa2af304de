/*
 * Scans the string once from left to right with two indices: start moves past sign, digits and
 * markers, while end marks the last non-blank character. Characters at or below code 32 count as
 * blank at both ends. The scan checks three shapes in turn: a hex significand that must be
 * followed by a p exponent, a decimal significand or NaN/Infinity, and then a final exponent or
 * f/d suffix.
 */
package unnamed;

public abstract class NumberParser extends StringFunctions {
    // Checks whether the string has a form accepted by Double.valueOf (decimal, hex, NaN/Infinity, f/d suffix)
    public static final boolean isNumeric(String input) {
        int start = 0;
        int end = input.length() - 1;
        while (start <= end && input.charAt(start) <= 32) {
            start++;
        }
        // Empty and all-blank input is rejected here.
        if (start > end) {
            return false;
        }
        while (end > start && input.charAt(end) <= 32) {
            end--;
        }
        if (input.charAt(start) == '+' || input.charAt(start) == '-') {
            start++;
        }
        if (start > end) {
            return false;
        }
        boolean hexadecimal = false;
        if (input.charAt(start) == '0') {
            int indexPlusOne = start + 1;
            if (indexPlusOne > end) {
                // A lone 0, with or without a sign, is numeric.
                return true;
            }
            // OR-ing with 32 folds X to x, so both 0x and 0X start the hex branch.
            if ((input.charAt(indexPlusOne) | 32) == 120) {
                int cursor = start + 2;
                int digitsStartIndex = cursor;
                while (cursor <= end) {
                    char current = input.charAt(cursor);
                    // Subtracting and masking to 16 bits turns characters below the range into
                    // large values, so one comparison tests 0-9 and the other tests a-f after case
                    // folding; the loop stops at the first character outside both.
                    if (((current - 48) & 0xFFFF) >= 10 && (((current | ' ') - 97) & 0xFFFF) >= 6) {
                        break;
                    }
                    cursor++;
                }
                boolean hasIntegerPart = cursor != digitsStartIndex;
                int afterDigitsIndex = cursor;
                boolean hasFractionPart = false;
                if (afterDigitsIndex <= end) {
                    if (input.charAt(afterDigitsIndex) == '.') {
                        cursor = afterDigitsIndex + 1;
                        while (cursor <= end) {
                            char current = input.charAt(cursor);
                            if (((current - 48) & 0xFFFF) >= 10 && (((current | ' ') - 97) & 0xFFFF) >= 6) {
                                break;
                            }
                            cursor++;
                        }
                        hasFractionPart = cursor != afterDigitsIndex + 1;
                        afterDigitsIndex = cursor;
                    }
                }
                if (!hasIntegerPart && !hasFractionPart) {
                    return false;
                }
                // A hex number with nothing after its digits is rejected because the binary
                // exponent is required: 0x1p3 passes, but 0x1f does not, since f is read as a hex
                // digit.
                if (afterDigitsIndex > end) {
                    return false;
                }
                start = afterDigitsIndex;
                hexadecimal = true;
            }
        }
        if (!hexadecimal) {
            int cursor = start;
            while (cursor <= end && ((input.charAt(cursor) - 48) & 0xFFFF) < 10) {
                cursor++;
            }
            boolean hasIntegerPart = cursor != start;
            int afterInt = cursor;
            boolean hasDecimalPart = false;
            if (afterInt <= end) {
                if (input.charAt(afterInt) == '.') {
                    cursor = afterInt + 1;
                    while (cursor <= end && ((input.charAt(cursor) - 48) & 0xFFFF) < 10) {
                        cursor++;
                    }
                    hasDecimalPart = cursor != afterInt + 1;
                    afterInt = cursor;
                }
            }
            // Without digits, the rest must be exactly NaN or Infinity, and the expected end index
            // picks which token to compare; for example, -Infinity has start 1 and end 8, which
            // equals 1 + 7.
            if (!hasIntegerPart && !hasDecimalPart) {
                String specialToken = "NaN";
                if (end != afterInt + 2) {
                    specialToken = "Infinity";
                    if (end != afterInt + 7) {
                        specialToken = null;
                    }
                }
                if (specialToken == null || !input.startsWith(specialToken, afterInt)) {
                    afterInt = -1;
                } else {
                    afterInt = end + 1;
                }
            }
            if (afterInt == -1) {
                return false;
            }
            // Digits that run to the end, such as 42 or 1.5, already form a complete number.
            if (afterInt > end) {
                return true;
            }
            start = afterInt;
        }
        // For example, in 1.5e+3f start rests on e, the sign is skipped, 3 is read as the exponent
        // digits and the final f is accepted as a suffix.
        int expOrSuffixIndex = start + 1;
        int lowerChar = input.charAt(start) | 32;
        char exponentChar = hexadecimal ? (char) 112 : 101;
        if (lowerChar != exponentChar) {
            if (!hexadecimal) {
                // A decimal number may instead end with a single f or d: 2d passes, while 2dd and
                // 1.5x do not.
                if (!(lowerChar == 102 || lowerChar == 100)) {
                    return false;
                }
                if (expOrSuffixIndex <= end) {
                    return false;
                }
                return true;
            }
            return false;
        }
        if (expOrSuffixIndex > end) return false;
        if (input.charAt(expOrSuffixIndex) == '+' || input.charAt(expOrSuffixIndex) == '-') {
            expOrSuffixIndex = start + 2;
            if (expOrSuffixIndex > end) return false;
        }
        int exponentDigitsStart = expOrSuffixIndex;
        while (expOrSuffixIndex <= end && ((input.charAt(expOrSuffixIndex) - 48) & 0xFFFF) < 10) {
            expOrSuffixIndex++;
        }
        // The exponent needs at least one digit, so "1ef" is not a number.
        if (expOrSuffixIndex == exponentDigitsStart) return false;
        // After the exponent digits only one more character may follow, and it must be f or d, so
        // 1e5d passes and 1e5dd does not.
        if (expOrSuffixIndex <= end) {
            if (expOrSuffixIndex != end) {
                return false;
            }
            int lastChar = input.charAt(expOrSuffixIndex) | 32;
            if (!(lastChar == 102 || lastChar == 100)) {
                return false;
            }
        }
        return true;
    }
}
