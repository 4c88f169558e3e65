/*
 * Checks that HntrFnameFilter matches names against a pattern where * stands for any run of
 * characters, even none, and ? for exactly one.
 */
package jp.co.elbelio.soft.hntrlibM;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HntrFnameFilterTest {

	private static boolean accept(String pattern, String name) {
		return new HntrFnameFilter(pattern).accept(null, name);
	}

	@Test
	void starAndQuestionMarkMatchLikeTheShell() {
		assertTrue(accept("T1.log", "T1.log"));
		assertFalse(accept("T1.log", "T1.lo"));
		assertTrue(accept("T*.log", "T12.log"));
		assertTrue(accept("T*.log", "T.log"));
		assertFalse(accept("T*.log", "T1.txt"));
		assertTrue(accept("T*", "T"));
		assertTrue(accept("*.log", "a.b.log"));
		assertTrue(accept("T?.log", "T1.log"));
		assertFalse(accept("T?.log", "T12.log"));
		assertFalse(accept("T?.log", "T.log"));
		// The * must reach past the first b: with * as "x" the ? takes "x" and c meets "b", so
		// only * as "xbx" matches.
		assertTrue(accept("a*b?c", "axbxbyc"));
		assertFalse(accept("a*b?c", "axbyd"));
	}
}
