/*
 * String helpers for substring search with optional case folding, blank checks, splitting on
 * delimiter characters and trimming. Whitespace means Character.isWhitespace or
 * Character.isSpaceChar. The one-delimiter path of split reuses indexOf, and indexOf uses
 * IntProgression for its search bound.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class StringUtils extends NumberParser {
    public static boolean contains(String sequence, String str) {
        // Always case-insensitive, searching from index 0.
        return indexOf(sequence, str, 0, true) >= 0;
    }

    public static final int indexOf(String text, String other, int startIndex, boolean ignoreCase) {
        if (!ignoreCase) {
            return text.indexOf(other, startIndex);
        }
        // Case-insensitive path: a negative start is clamped to 0, then every position from
        // startIndex through text.length() is tried with regionMatches, which returns false where
        // other would run past the end. A startIndex beyond the length returns -1 without
        // comparing.
        int length = text.length();
        if (startIndex < 0) {
            startIndex = 0;
        }
        // With step 1 the progression leaves last unchanged, so last is text.length(). Example:
        // text Hello, other LL and start 0 fail at positions 0 and 1, then return 2.
        int last = new IntProgression(startIndex, length > text.length() ? text.length() : length, 1).last;
        if (other != null) {
            if (startIndex <= last) {
                while (true) {
                    boolean regionMatches;
                    if (!ignoreCase) {
                        regionMatches = other.regionMatches(0, text, startIndex, other.length());
                    } else {
                        regionMatches = other.regionMatches(ignoreCase, 0, text, startIndex, other.length());
                    }
                    if (regionMatches) {
                        return startIndex;
                    }
                    if (startIndex == last) {
                        break;
                    }
                    startIndex++;
                }
            }
        } else {
            // Character-by-character comparison for the generic case
            if (startIndex <= last) {
                while (true) {
                    int otherLength = other.length();
                    boolean matched = false;
                    if (startIndex >= 0 && other.length() - otherLength >= 0 && startIndex <= text.length() - otherLength) {
                        matched = true;
                        for (int offset = 0; offset < otherLength; offset++) {
                            char thisChar = other.charAt(offset);
                            char otherChar = text.charAt(startIndex + offset);
                            if (thisChar != otherChar) {
                                if (!ignoreCase) {
                                    matched = false;
                                    break;
                                }
                                char upper = Character.toUpperCase(thisChar);
                                char otherUpper = Character.toUpperCase(otherChar);
                                if (upper != otherUpper && Character.toLowerCase(upper) != Character.toLowerCase(otherUpper)) {
                                    matched = false;
                                    break;
                                }
                            }
                        }
                    }
                    if (matched) {
                        return startIndex;
                    }
                    if (startIndex == last) {
                        break;
                    }
                    startIndex++;
                }
            }
        }
        return -1;
    }

    /**
     * Empty input is blank. isSpaceChar also covers separators such as the no-break space, which
     * isWhitespace rejects.
     */
    public static boolean isBlank(CharSequence sequence) {
        for (int i = 0; i < sequence.length(); i++) {
            char charAt = sequence.charAt(i);
            if (!Character.isWhitespace(charAt) && !Character.isSpaceChar(charAt)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty pieces are kept. With one delimiter, text without it yields a one-element list of the
     * whole text. a,,b split on a comma yields a, an empty string and b, and a trailing delimiter
     * yields a trailing empty string.
     */
    public static List split(String text, char[] delimiters) {
        if (delimiters.length == 1) {
            String delimiter = String.valueOf(delimiters[0]);
            int startIndex = 0;
            int index = indexOf(text, delimiter, 0, false);
            if (index == -1) {
                return Collections.singletonList(text.toString());
            }
            List parts = new ArrayList(10);
            do {
                parts.add(text.subSequence(startIndex, index).toString());
                startIndex = index + delimiter.length();
                index = indexOf(text, delimiter, startIndex, false);
            } while (index != -1);
            parts.add(text.subSequence(startIndex, text.length()).toString());
            return parts;
        }
        // With several delimiters, range finding goes to a matcher holding the array. Each range
        // is an IntProgression whose last is inclusive, hence last + 1 in subSequence; the list is
        // presized from a count of the ranges.
        ServerListFetcher matcher = new ServerListFetcher(2);
        matcher.argument = delimiters;
        IterableHolder ranges = new IterableHolder(1);
        ranges.first = text;
        ranges.second = matcher;
        SequenceIterable iterable = new SequenceIterable();
        iterable.sequence = ranges;
        List destination = new ArrayList(Lists.count(iterable));
        SplitIterator it = (SplitIterator) ranges.iterator();
        while (it.hasNext()) {
            IntProgression range = (IntProgression) it.next();
            destination.add(text.subSequence(range.first, range.last + 1).toString());
        }
        return destination;
    }

    /**
     * First moves startIndex past leading blanks, then, once a non-blank is seen, pulls endIndex
     * back over trailing blanks. Example: two spaces, ab, one space gives start 2 and end 3, so
     * ab. All-blank input leaves startIndex past endIndex and yields an empty sequence.
     */
    public static CharSequence trim(String text) {
        int endIndex = text.length() - 1;
        boolean startFound = false;
        int startIndex = 0;
        while (startIndex <= endIndex) {
            char current = text.charAt(!startFound ? startIndex : endIndex);
            boolean match = Character.isWhitespace(current) || Character.isSpaceChar(current);
            if (!startFound) {
                if (!match) {
                    startFound = true;
                } else {
                    startIndex++;
                }
            } else if (!match) {
                break;
            } else {
                endIndex--;
            }
        }
        return text.subSequence(startIndex, endIndex + 1);
    }
}
