/*
 * Holds two values as an immutable pair whose equality and hash code compare both values, nulls
 * included, so a pair can serve as a map key or set member.
 */
package org.welrano.utils;

import java.util.Objects;

/**
 * An immutable pair of values, equal to another pair holding equal values.
 */
public class Pair<A, B> {

	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof test accepts a pair of any type arguments, so pairs holding equal values
		// are equal whatever their declared types.
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
