/*
 * Growable byte buffer for packet data: bytes are appended or inserted, read by position, taken
 * off the front with Dequeue, and copied out as an array or as hex text.
 */
package com.midarel.bp.model;

import java.util.ArrayList;

public class BPDU {

    private ArrayList<Byte> data = new ArrayList<Byte>();

    public BPDU() {
    }

    public void Add(byte item) {
        data.add(item);
    }

    public void AddRange(byte[] item) {
        for (byte v : item) {
            data.add(v);
        }
    }

    public void Insert(int index, byte item) {
        data.add(index, item);
    }

    public void InsertRange(int index, byte[] item) {
        int i = index;
        for (byte v : item) {
            data.add(i++, v);
        }
    }

    /**
     * Gives 0 only when the buffer is empty; with bytes present, an index outside the range throws
     * from the list.
     */
    public byte Peek(int index) {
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
     * Removes and returns the first byte, shifting the rest down; an empty buffer gives 0, which
     * looks the same as a stored 0 byte.
     */
    public byte Dequeue() {
        if (Count() > 0) {
            byte v = Peek(0);
            Remove(0);
            return v;
        }
        return 0x00;
    }

    public int Count() {
        return data.size();
    }

    public byte[] ToArray() {
        byte[] v = new byte[Count()];
        for (int i = 0; i < Count(); i++) {
            v[i] = Peek(i);
        }
        return v;
    }

    /**
     * Empty buffer gives an empty string; bytes 0x01 and 0xAB give "{ 0x01 0xAB }".
     */
    public String ToString() {
        String s = "";
        if (Count() > 0) {
            byte[] v = ToArray();
            s += "{ ";
            for (byte n : v) {
                s += "0x" + String.format("%02x", n & 0xff).toUpperCase() + " ";
            }
            s += "}";
        }
        return s;
    }

}
