/*
 * Extracts an EnterLink from a string that starts with one of two known prefixes, a web one and a
 * custom-scheme one. It strips the prefix and matches the rest against LINK_PATTERN; no prefix or
 * no match gives null.
 */
package app.update;

import kotlin.text.Regex;

import java.util.Arrays;
import java.util.Iterator;

import kotlin.text.MatchResult;

public abstract class LinkParser {
    /**
     * Two groups of exactly 22 word characters or hyphens, joined by a dot; group 1 becomes ask
     * and group 2 becomes secret.
     */
    public static final Regex LINK_PATTERN = new Regex("([\\w-]{22})\\.([\\w-]{22})");

    public static final EnterLink parse(String str) {
        Iterator it = Arrays.asList("https://app.example".concat("/in#"), "exampleapp://in/").iterator();
        Object next;
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            String prefix = (String) next;
            // A null input never matches, so the loop runs out with next null, and null is
            // returned below.
            if (str == null) {
                continue;
            }
            if (str.startsWith(prefix)) {
                break;
            }
        }
        String prefix = (String) next;
        if (prefix != null) {
            if (str.startsWith(prefix)) {
                str = str.substring(prefix.length());
            }
        } else {
            str = null;
        }
        if (str == null) {
            return null;
        }
        MatchResult match = LINK_PATTERN.matchEntire(str);
        if (match != null) {
            String ask = match.getGroupValues().get(1);
            String secret = match.getGroupValues().get(2);
            return new EnterLink(ask, secret);
        }
        return null;
    }
}
