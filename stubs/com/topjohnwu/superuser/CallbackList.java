package com.topjohnwu.superuser;

import java.util.AbstractList;

/**
 * Stand-in for libsu's CallbackList (not served by any registry here): a list whose add() hands
 * each element to {@link #onAddElement}, here on the thread that adds it. It keeps nothing.
 */
public abstract class CallbackList<E> extends AbstractList<E> {
    public abstract void onAddElement(E e);

    @Override
    public void add(int index, E element) {
        onAddElement(element);
    }

    @Override
    public E get(int index) {
        throw new IndexOutOfBoundsException("CallbackList keeps no elements");
    }

    @Override
    public int size() {
        return 0;
    }
}
