/*
 * Extracts an EnterLink from a string that starts with one of two known prefixes, a web one and a
 * custom-scheme one. It strips the prefix and matches the rest against LINK_PATTERN; no prefix or
 * no match gives null.
 */
package app.update;

import java.util.Iterator;

public abstract class LinkParser {
    /**
     * Two groups of exactly 22 word characters or hyphens, joined by a dot; group 1 becomes ask
     * and group 2 becomes secret.
     */
    public static final F.i_2 LINK_PATTERN = new F.i_2("([\\w-]{22})\\.([\\w-]{22})");

    public static final EnterLink parse(String str) {
        Iterator it = y.h_2.I(new String[]{"https://app.example".concat("/in#"), "exampleapp://in/"}).iterator();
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
        M.c_2 match = LINK_PATTERN.a(str);
        if (match != null) {
            String ask = (String) ((M.b_2) match.b()).get(1);
            String secret = (String) ((M.b_2) match.b()).get(2);
            return new EnterLink(ask, secret);
        }
        return null;
    }
}
