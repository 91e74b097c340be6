/*
 * A plain first-in first-out queue. Callers lock it themselves.
 */
package com.renvolin.util;

import java.util.LinkedList;

public class Queue {
	protected final LinkedList _items = new LinkedList();

	public void enqueue(Object item) {
		_items.addLast(item);
	}

	/**
	 * The head, left in place, or null when empty.
	 */
	public Object peek() {
		return _items.isEmpty() ? null : _items.getFirst();
	}

	public Object remove() {
		return _items.removeFirst();
	}

	public boolean isEmpty() {
		return _items.isEmpty();
	}

	public void clear() {
		_items.clear();
	}
}
