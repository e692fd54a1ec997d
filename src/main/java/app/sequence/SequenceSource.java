/*
 * The seed of MatchIterable kind 0: SequenceIterator takes its first value from value(), and
 * GroupMapper asks it again for every later one. Each call gives Unit, so the sequence repeats
 * Unit without end.
 */
package app.sequence;

import kotlin.Unit;

public final class SequenceSource {
    public static final SequenceSource INSTANCE = new SequenceSource();

    public final Object value() {
        return Unit.INSTANCE;
    }
}
