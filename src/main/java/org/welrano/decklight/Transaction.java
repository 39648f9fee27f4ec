/*
 * Holds a timed batch of Runnable actions that run in insertion order on one commit, and a second
 * commit throws. Ids come from a class-wide counter read under the class lock, so concurrent
 * constructors never share an id.
 */
package org.welrano.decklight;

import java.util.ArrayList;
import java.util.List;

public class Transaction implements Comparable<Transaction> {
	private static int autoId = 0;
	private final int id;

	private double when = 0.0;
	private boolean isCommited = false;
	private final List<Runnable> actions = new ArrayList<Runnable>();

	public Transaction() {
		synchronized (Transaction.class) {
			this.id = autoId++;
		}
	}

	/**
	 * Sets the time of the transaction.
	 */
	public void setTime(double time) {
		when = time;
	}

	public double getTime() {
		return when;
	}

	public int getId() {
		return id;
	}

	public synchronized void addAction(Runnable action) {
		actions.add(action);
	}

	synchronized void commit() {
		if (isCommited) {
			throw new IllegalStateException("Transaction is already commited");
		}

		for (Runnable action : actions) {
			action.run();
		}
		isCommited = true;
	}

	public synchronized boolean isCommited() {
		return isCommited;
	}

	@Override
	public int compareTo(Transaction o) {
		// Both times are narrowed to float first, so times that differ only beyond float precision
		// compare as equal.
		return Float.compare((float) when, (float) o.when);
	}
}
