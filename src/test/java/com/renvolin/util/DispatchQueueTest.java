/*
 * Checks that a DispatchQueue hands items to dispatch in queue order, and that prequeue puts an
 * item ahead of the items already enqueued.
 */
package com.renvolin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DispatchQueueTest {
	@Test
	public void dispatchesInOrderWithPrequeuedItemFirst() throws InterruptedException {
		final CountDownLatch firstStarted = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// One count per item, 'a' included, so this waits for all four dispatches.
		final CountDownLatch allDone = new CountDownLatch(4);
		final List dispatched = Collections.synchronizedList(new ArrayList());
		DispatchQueue queue = new DispatchQueue("TestDispatch") {
			// Dispatching 'a' blocks until the test releases it, so 'b', 'c' and 'p' are all
			// queued before the next item is taken.
			protected void dispatch(Object item) {
				dispatched.add(item);
				if ("a".equals(item)) {
					firstStarted.countDown();
					try {
						release.await();
					}
					catch (InterruptedException ie) {
					}
				}
				allDone.countDown();
			}
		};
		queue.enqueue("a");
		assertTrue(firstStarted.await(5, TimeUnit.SECONDS));
		// while "a" is being dispatched (outside the queue's lock), the queue can still be fed
		synchronized (queue) {
			queue.enqueue("b");
			queue.enqueue("c");
			queue.prequeue("p");
		}
		release.countDown();
		assertTrue(allDone.await(5, TimeUnit.SECONDS));
		// 'p' was prequeued after 'b' and 'c', yet it runs right after 'a'.
		assertEquals(Arrays.asList(new Object[] { "a", "p", "b", "c" }), dispatched);
		queue.shutdown(false);
	}
}
