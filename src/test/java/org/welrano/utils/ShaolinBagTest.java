package org.welrano.utils;

import java.io.OutputStream;
import java.io.PrintStream;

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
}
