package org.welrano.utils;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ShaolinBagTest {

	/** The bag's own check: 1000 random rounds, its asserts on (surefire runs with -ea). */
	@Test
	public void mainRunsItsRoundsWithoutAssertionError() {
		PrintStream out = System.out;
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
		try {
			ShaolinBag.main(new String[0]);
		} finally {
			System.setOut(out);
		}
	}

	/** Removing through the iterator takes one occurrence at a time, so removeAll drops every repeat and the size follows. */
	@Test
	public void removeAllDropsEveryOccurrenceOfARepeatedElement() {
		ShaolinBag<Integer> bag = new ShaolinBag<Integer>();
		bag.addAll(Arrays.asList(3, 7, 3, 9, 3));
		bag.removeAll(Collections.singleton(3));
		assertEquals(2, bag.size());
		assertEquals(Arrays.asList(7, 9), new ArrayList<Integer>(bag));
		assertEquals(Integer.valueOf(9), bag.get(1));
	}
}
