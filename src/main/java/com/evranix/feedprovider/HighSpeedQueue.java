package com.evranix.feedprovider;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A Concurrent Blocking Queue having a capacity of fixed size.
 *
 * @param <E>
 */
public class HighSpeedQueue<E> {

	/**
	 * Filled sub-queues wait here for the reader, in order. Writers fill currentWriteQueue, and
	 * the reader drains currentReadQueue without taking the lock.
	 */
	private Queue<LinkedList<E>> queuesList						= new LinkedList<LinkedList<E>>();
	private final int				DEFAULT_QUEUES				= 1;
	private final int				DEFAULT_CAPACITY			= 2000;
	private int						capacity					= DEFAULT_CAPACITY;
	private int						numberOfQueues				= DEFAULT_QUEUES;

	private LinkedList<E>			currentWriteQueue			= new LinkedList<E>();
	private LinkedList<E>			currentReadQueue;

	private ReentrantLock			lock						= new ReentrantLock();
	private Condition				readQueueReady				= lock.newCondition();
	private Condition				queueNotFull				= lock.newCondition();

	private boolean					dataFillingOver				= false;
	private boolean					dataReadOver				= false;

	/**
	 *
	 * @param numOfQueues
	 *            the maximum number of filled sub-queues waiting to be read
	 * @param numOfElements
	 *            the number of elements per sub-queue
	 */
	public HighSpeedQueue(int numOfQueues, int numOfElements) {
		queuesList = new LinkedList<LinkedList<E>>();
		numberOfQueues = numOfQueues;
		capacity = numOfElements;
	}

	/**
	 * Creates a queue of DEFAULT_CAPACITY sub-queues holding one element each.
	 */
	public HighSpeedQueue() {
		// Up to 2000 waiting sub-queues of one element each, so nearly every add hands off a
		// sub-queue.
		numberOfQueues = DEFAULT_CAPACITY;
		capacity = 1;
	}

	/**
	 * Retrieves and removes the next element, or returns null when no more
	 * data is available.
	 */
	public E getNext() {
		// Returns null both when no data is left (which also sets dataReadOver) and when an
		// exception occurs.
		try {
			LinkedList<E> queue = getCurrentQueueToRead();
			if (queue == null || queue.isEmpty()) {
				setDataReadOver(true);
				return null;
			}
			return queue.remove();
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Inserts the specified element into this queue, waiting if necessary for
	 * space to become available.
	 *
	 * @param o
	 *            the element to add
	 */
	public synchronized boolean add(E o) {
		// When no sub-queue is waiting, a sub-queue that has just become full is handed off at
		// once, so a reader blocked on an empty list wakes up. Otherwise the full sub-queue is
		// handed off at the next add. Example: with capacity 3, the third add hands off
		// immediately if queuesList is empty.
		try {
			LinkedList<E> queue = getCurrentQueueToWrite();
			boolean success = queue.add(o);
			try {
				lock.lock();
				if (queuesList.isEmpty()) {
					if (queue.size() == capacity) {
						queuesList.add(currentWriteQueue);
						currentWriteQueue = new LinkedList<E>();
						readQueueReady.signal();
					}
				}
			} finally {
				lock.unlock();
			}
			return success;
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			e.printStackTrace();
		}
		return false;
	}
	
	// ---------------------------------------------------------------------------
	// PRIVATE METHODS USED FOR SYNCHRONIZATION, WHICH MUST BE USED WITH CAUTION
	// ---------------------------------------------------------------------------

	/**
	 * This function returns a queue into which this current thread can write
	 * into. Once the capacity limit is hit a new queue is created into which
	 * other threads can write.
	 *
	 * @return
	 * @throws InterruptedException
	 */
	private LinkedList<E> getCurrentQueueToWrite() throws InterruptedException {
		// Reached past the first branch only when the current sub-queue holds at least capacity
		// elements. Hand-off waits while numberOfQueues sub-queues are already pending.
		if (canWriteToCurrentQueue()) {
			return currentWriteQueue;
		} else if ((currentWriteQueue.size() == capacity) || isDataFillingOver()) {
			try {
				lock.lock();
				while (queuesList.size() == numberOfQueues) {
					queueNotFull.await();
				}
				queuesList.add(currentWriteQueue);
				currentWriteQueue = new LinkedList<E>();
				// Wakes one reader waiting in getCurrentQueueToRead.
				readQueueReady.signal();
			} finally {
				lock.unlock();
			}
		}
		return currentWriteQueue;
	}

	private boolean canWriteToCurrentQueue() {
		int size = currentWriteQueue.size();
		
		if (size < capacity) {
			return true;
		}
		return false;
	}
	
	/**
	 * This function returns a queue from which this current thread can read
	 * from.
	 *
	 * @return the queue to read from, or null when data filling is over and
	 *         nothing is left
	 * @throws InterruptedException
	 */
	private LinkedList<E> getCurrentQueueToRead() throws InterruptedException {
		// Reuses the current read sub-queue until it is empty. Then it takes the next one, waiting
		// while none is pending and filling is not over. Returns null once filling is over and
		// nothing is pending.
		if (canUseCurrentReadQueue()) {
			return currentReadQueue;
		} else {
			try {
				lock.lock();
				while (queuesList.isEmpty() && !isDataFillingOver()) {
					readQueueReady.await();
				}
				if (isDataFillingOver() && queuesList.isEmpty()) {
					return null;
				}

				currentReadQueue = queuesList.remove();
				// Freeing a slot lets one writer blocked on a full queuesList proceed.
				queueNotFull.signal();
			} finally {
				lock.unlock();
			}
		}
		return currentReadQueue;
	}

	private boolean canUseCurrentReadQueue() {
		if (currentReadQueue != null && currentReadQueue.size() > 0) {
			return true;
		}
		return false;
	}
	/**
	 * Tells whether no more messages will be added to the queue.
	 *
	 * @return
	 */
	public boolean isDataFillingOver() {
		return dataFillingOver;
	}

	/**
	 * When filling is over, also hands off the current write sub-queue, whatever its size and
	 * without waiting for room, and wakes a waiting reader. The flag is set under the same lock,
	 * so the reader never sees it before the last sub-queue.
	 */
	public void setDataFillingOver(boolean dataFillingOver) {
		try {
			lock.lock();
			this.dataFillingOver = dataFillingOver;
			if (dataFillingOver) {
				queuesList.add(currentWriteQueue);
				currentWriteQueue = new LinkedList<E>();
				readQueueReady.signal();
			}
		} finally {
			lock.unlock();
		}
	}

	public boolean isDataReadOver() {
		return dataReadOver;
	}

	public void setDataReadOver(boolean dataReadOver) {
		this.dataReadOver = dataReadOver;
	}
}
