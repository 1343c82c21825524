/*
 * Pairs two values in public fields that callers may reassign at any time.
 */
package dsp.common;

/** A mutable pair. */
public class Tuple2<A, B> {
    public A first;
    public B second;

    public Tuple2(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
