/*
 * Holds an id and a tally that starts at the count given to the constructor and rises by one per
 * increment.
 */
package com.evbevia.etmusicplayerpro.model;

public class CountedRecord {
    int count = 0;
    long id;

    public CountedRecord(long id, int count) {
        this.id = id;
        this.count = count;
    }

    public long getId() {
        return this.id;
    }

    public int getCount() {
        return this.count;
    }

    public void increment() {
        this.count = 1 + this.count;
    }
}
