/*
 * Hands out an iterator in one of two ways, chosen by kind. Kind 0 builds a new SequenceIterator
 * over this object, and any other kind returns source itself, cast to Iterator.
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
            case 0:
                return new SequenceIterator(this);
            default:
                return (Iterator) this.source;
        }
    }
}
