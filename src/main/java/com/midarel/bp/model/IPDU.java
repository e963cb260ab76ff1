/*
 * Same buffer as BPDU but holding int values: items are appended or inserted, read by position,
 * taken off the front with Dequeue, and copied out with ToArray.
 */
package com.midarel.bp.model;

import java.util.ArrayList;

public class IPDU {

    private ArrayList<Integer> data = new ArrayList<Integer>();

    public IPDU() {
    }

    public void Add(int item) {
        data.add(item);
    }

    public void AddRange(int[] item) {
        for (int v : item) {
            data.add(v);
        }
    }

    public void Insert(int index, int item) {
        data.add(index, item);
    }

    public void InsertRange(int index, int[] item) {
        int i = index;
        for (int v : item) {
            data.add(i++, v);
        }
    }

    /**
     * Gives 0 only on an empty list; with items present, an out-of-range index throws.
     */
    public int Peek(int index) {
        if (Count() > 0) {
            return data.get(index);
        }
        return 0x00;
    }

    public void Remove(int index) {
        data.remove(index);
    }

    public void Clear() {
        data.clear();
    }

    /**
     * Removes and returns the first value, or 0 when empty, which looks the same as a stored 0.
     */
    public int Dequeue() {
        if (Count() > 0) {
            int v = Peek(0);
            Remove(0);
            return v;
        }
        return 0x00;
    }

    public int Count() {
        return data.size();
    }

    public int[] ToArray() {
        int[] v = new int[Count()];
        for (int i = 0; i < Count(); i++) {
            v[i] = Peek(i);
        }
        return v;
    }

}
