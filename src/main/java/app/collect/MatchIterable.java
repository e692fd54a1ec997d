/*
 * Hands out an iterator chosen by kind: every kind returns source itself, cast to Iterator, so the
 * sequence can be walked once.
 */
package app.collect;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class MatchIterable implements Sequence {
    public final int kind;
    public final Object source;

    public MatchIterable(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        switch (this.kind) {
            default:
                return (Iterator) this.source;
        }
    }
}
