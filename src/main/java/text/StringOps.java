/*
 * Helpers for searching, cutting and trimming strings. substringBefore builds on indexOfChar with
 * a mask that forces an exact, case-sensitive search. Both substring helpers return the whole
 * input when their separator is missing.
 */
package text;

import kotlin.jvm.internal.Intrinsics;

public abstract class StringOps {

    public static int indexOfChar(String str, char ch, boolean ignoreCase, int mask) {
        // Bit 4 of mask turns off case-insensitive matching whatever ignoreCase says.
        // substringBefore passes 6, which has that bit set, so its search is always exact.
        if ((mask & 4) != 0) {
            ignoreCase = false;
        }
        if (!ignoreCase) {
            return str.indexOf(ch, 0);
        }
        char[] chars = {ch};
        if (!ignoreCase) {
            return str.indexOf(chars[0], 0);
        }
        // Case-insensitive search.
        int lastIndex = str.length() - 1;
        for (int index = 0; index <= lastIndex; index++) {
            char charAt = str.charAt(index);
            char wanted = chars[0];
            if (wanted == charAt) {
                return index;
            }
            if (ignoreCase) {
                char upperWanted = Character.toUpperCase(wanted);
                char upperChar = Character.toUpperCase(charAt);
                // A character matches if either its upper-case or lower-case form matches. For
                // example, 'a' and 'A' both map to 'A' and so match.
                if (upperWanted == upperChar
                        || Character.toLowerCase(upperWanted) == Character.toLowerCase(upperChar)) {
                    return index;
                }
            }
        }
        return -1;
    }

    public static String substringAfterLast(String str) {
        // The search runs back from the last index to find the final dot. For "a.b.c" the dot is
        // at 3, which gives "c".
        int lastIndexOf = str.lastIndexOf('.', str.length() - 1);
        if (lastIndexOf == -1) {
            return str;
        }
        String substring = str.substring(lastIndexOf + 1, str.length());
        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        return substring;
    }

    public static String substringBefore(String str, char ch) {
        int indexOfChar = indexOfChar(str, ch, false, 6);
        if (indexOfChar == -1) {
            return str;
        }
        String substring = str.substring(0, indexOfChar);
        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        return substring;
    }

    public static CharSequence trim(String str) {
        int index;
        int length = str.length() - 1;
        int start = 0;
        int startFound = 0;
        // Two ends close in on each other. start moves past leading blanks until it finds a
        // non-blank, then length moves back over trailing blanks. For "  ab " the loop ends with
        // start 2 and length 3, which returns "ab".
        while (start <= length) {
            boolean atStart = startFound == 0;
            if (atStart) {
                index = start;
            } else {
                index = length;
            }
            char charAt = str.charAt(index);
            boolean isBlank = true;
            // A character is blank if Character.isWhitespace or Character.isSpaceChar accepts it,
            // so no-break spaces are trimmed too.
            if (!Character.isWhitespace(charAt) && !Character.isSpaceChar(charAt)) {
                isBlank = false;
            }
            if (!atStart) {
                if (!isBlank) {
                    break;
                }
                length--;
            } else if (isBlank) {
                start++;
            } else {
                startFound = 1;
            }
        }
        // An empty or all-blank string leaves start past length, for example start 2 and length 1
        // for "  ", which gives an empty sequence.
        return str.subSequence(start, length + 1);
    }
}
