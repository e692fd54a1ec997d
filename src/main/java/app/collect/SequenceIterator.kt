/*
 * Produces values lazily: the first comes from SequenceSource, and each later one comes from
 * applying the sequence's GroupMapper to the value taken just before it.
 */
package app.collect

import app.sequence.SequenceSource

// state: -2 before the first value, -1 after a value was taken, 1 while a value is ready
class SequenceIterator(val sequence: MatchIterable) : Iterator<Any?> {
    var state = -2
    var value: Any? = null

    override fun hasNext(): Boolean {
        if (this.state < 0) {
            this.computeNext()
        }
        return this.state == 1
    }

    override fun next(): Any {
        if (this.state < 0) {
            this.computeNext()
        }
        if (this.state == 0) {
            throw NoSuchElementException()
        } else {
            val value = this.value
            this.state = -1
            return value!!
        }
    }

    fun computeNext() {
        // Only the very first computation reads the source, and every later one feeds the previous
        // value to the mapper.
        this.value = if (this.state == -2) {
            SequenceSource.INSTANCE.value()
        } else {
            (this.sequence.source as GroupMapper).invoke(this.value!!)
        }
        this.state = 1
    }
}
