/*
 * A queue with its own daemon thread, started by the constructor, that hands each item in turn
 * to dispatch. The queue's lock is released while dispatch runs: dispatch may take locks that
 * threads enqueueing under this lock already hold.
 */
package com.renvolin.util;

public abstract class DispatchQueue extends Queue {
	private final Thread _thread;
	private boolean _shutdown = false;

	protected DispatchQueue(String name) {
		_thread = new Thread(new Runnable() {
			public void run() {
				dispatchLoop();
			}
		}, name);
		// a daemon, so the application's JVM can still exit
		_thread.setDaemon(true);
		_thread.start();
	}

	/**
	 * Called on the queue's thread, one item at a time, in queue order.
	 */
	protected abstract void dispatch(Object item);

	public synchronized void enqueue(Object item) {
		super.enqueue(item);
		notifyAll();
	}

	/**
	 * Puts the item at the head, ahead of everything waiting.
	 */
	public synchronized void prequeue(Object item) {
		_items.addFirst(item);
		notifyAll();
	}

	public String getName() {
		return _thread.getName();
	}

	/**
	 * Stops the thread after the item in hand; waiting items are dropped unless drain is true,
	 * in which case the thread handles them first. Does not wait for the thread.
	 */
	public synchronized void shutdown(boolean drain) {
		_shutdown = true;
		if (!drain) {
			_items.clear();
		}
		notifyAll();
	}

	private void dispatchLoop() {
		while (true) {
			Object item;
			synchronized (this) {
				while (_items.isEmpty() && !_shutdown) {
					try {
						wait();
					}
					catch (InterruptedException ie) {
					}
				}
				if (_items.isEmpty()) {
					return;
				}
				item = _items.removeFirst();
			}
			dispatch(item);
		}
	}
}
