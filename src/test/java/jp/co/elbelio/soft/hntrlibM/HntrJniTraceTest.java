/*
 * Runs the native-library trace through writing with level filtering, backup and clearing of ring
 * files, then checks the error codes for calls in the wrong state and the clamping of lock
 * settings.
 */
package jp.co.elbelio.soft.hntrlibM;

import static jp.co.elbelio.soft.hntrlibM.HntrPureTraceTest.assertError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HntrJniTraceTest {

	@TempDir
	Path m_dir;

	@Test
	void jniTraceWritesThroughTheNativeLibrary() throws Exception {
		HntrJniTrace trace = new HntrJniTrace();
		trace.setLogLevel(Hntrlib.LV_INFO);
		assertNull(trace.startTrace("JNIAPP", m_dir + "/T", 2, 4096));
		assertNull(trace.putWithId(Hntrlib.LV_INFO, "pos", "first"));
		assertNull(trace.putWithMsgType(Hntrlib.LV_WARN, "OTHER", "pos", "TYPE",
				"second"));
		// One above the log level, so the line is dropped while the call still returns null.
		assertNull(trace.putWithId(Hntrlib.LV_INFO + 1, "pos", "hidden"));
		assertNull(trace.flushBuffer());
		assertError(21, trace.chFileAttr(0644));
		assertNull(trace.traceBackup(m_dir + "/bk.log"));
		assertNull(trace.endTrace());
		String text = new String(Files.readAllBytes(m_dir.resolve("bk.log")),
				StandardCharsets.ISO_8859_1);
		assertTrue(text.matches("(?s).*JNIAPP .* pos {18} first\r\n"
				+ ".*OTHER .* pos {13} TYPE second\r\n"), text);
		assertFalse(text.contains("hidden"));
		// The ring files were just written, so none is an hour old and T2.log stays; a count of 0
		// then deletes each match.
		assertNull(trace.logFileClearByTime(m_dir + "/T?.log", 3600));
		assertTrue(Files.exists(m_dir.resolve("T2.log")));
		assertNull(trace.logFileClearByNum(m_dir + "/T?.log", 0));
		assertFalse(Files.exists(m_dir.resolve("T1.log")));
	}

	@Test
	void jniTraceRefusesBadCallsAndClampsLockValues() {
		HntrJniTrace trace = new HntrJniTrace();
		assertError(9, trace.putWithId(0, "pos", "msg"));
		assertError(9, trace.flushBuffer());
		assertError(9, trace.endTrace());
		assertError(23, trace.setEncoding("no-such-charset"));
		// Lock settings are clamped, not refused: sleep time below 0 becomes 0, block time is
		// capped at Integer.MAX_VALUE and a retry count below 1 becomes 1.
		trace.setLockSleepTime(-1);
		assertEquals(0, trace.getLockSleepTime());
		trace.setLockBlockTime(Long.MAX_VALUE);
		assertEquals(Integer.MAX_VALUE, trace.getLockBlockTime());
		trace.setLockRetryTimes(0);
		assertEquals(1, trace.getLockRetryTimes());
		assertError(1, trace.startTrace("APP", m_dir + "/T", 65, 4096));
		assertNull(trace.startTrace("APP", m_dir + "/T", 2, 4096, 0x28));
		// Error 9 comes from the trace already being started; setMode refuses in the same state.
		assertError(9, trace.startTrace2("APP", m_dir + "/T", 2, 4096));
		assertError(9, trace.setMode(0));
		assertError(1, trace.putWithId(0, "pos", null));
		trace.setLockRetryTimes(3);
		assertNull(trace.putWithId(0, "pos", "msg"));
		assertNull(trace.endTrace());
		assertEquals(0x28, trace.getMode());
	}
}
