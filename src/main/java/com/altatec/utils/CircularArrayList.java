/*
 * Fixed-capacity ring buffer over a list pre-filled with nulls. add writes at tail modulo capacity
 * and, once more than capacity elements are held, moves head forward so the oldest entry is
 * overwritten. remove reads at head and moves it forward. head and tail only grow and are reduced
 * modulo capacity on each access.
 */
package com.altatec.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CircularArrayList<E> {
    private final int capacity;
    private final List<E> buffer;
    private int head;
    private int tail;

    public CircularArrayList(int cap) {
        capacity = cap;
        // Pre-filling with capacity nulls gives every slot an index, so set() can write to any of
        // them.
        buffer = new ArrayList<>(Collections.nCopies(capacity, (E) null));

        head = 0;
        tail = 0;
    }

    public int size() {
        return tail - head;
    }

    public E get(int i) {
        return size() > 0 ? buffer.get((head + i) % capacity) : buffer.get(i);
    }

    public void add(E element) {
        buffer.set(tail++ % capacity, element);
        // Example with capacity 3: after four adds tail is 4 and head is 0, so head becomes 1.
        // size stays 3, and get(0) returns the second element added.
        if (capacity < tail - head) head++;
    }

    public E remove() {
        return buffer.get(head++ % capacity);
    }
}
