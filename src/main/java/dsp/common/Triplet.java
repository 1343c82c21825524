/*
 * Holds three values of independent types, fixed at construction; each getter returns its value as
 * given, with no copying or null checks.
 */
package dsp.common;

/** An immutable triple. */
public class Triplet<A, B, C> {
    private final A first;
    private final B second;
    private final C third;

    public Triplet(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public C getThird() {
        return third;
    }
}
