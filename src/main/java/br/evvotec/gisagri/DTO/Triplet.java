/*
 * Generic holder of three values of independent types, set once in the constructor and read
 * through getters; there are no setters.
 */
package br.evvotec.gisagri.DTO;

/**
 * Three values kept together, e.g. the adapter, group and file of a download in the queue.
 */
public class Triplet<F, S, T> {

    private F first;
    private S second;
    private T third;

    public Triplet(F first, S second, T third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    public T getThird() {
        return third;
    }
}
