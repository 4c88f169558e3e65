/*
 * Exercises the pure Java trace against a temporary directory: starting a ring of numbered log
 * files with a management file under mmap, writing formatted lines filtered by level, rotating
 * when a file fills, sharing one ring between instances, file locking, mode bits, flushing,
 * backups with generations, clearing old files by count or age, and charset choice. Tests check
 * the returned HntrErrCode, where null means success and a code such as 1 or 9 marks a refused
 * call, and end the trace before reading its files.
 */
package jp.co.elbelio.soft.hntrlibM;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HntrPureTraceTest {

	@TempDir
	Path m_dir;

	private String path(String name) {
		return m_dir.resolve(name).toString();
	}

	/**
	 * ISO-8859-1 maps each byte to one char, so raw bytes such as \032 survive for the regex
	 * checks.
	 */
	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(m_dir.resolve(name)),
				StandardCharsets.ISO_8859_1);
	}

	private boolean exists(String name) {
		return Files.exists(m_dir.resolve(name));
	}

	/**
	 * Sets the log level to LV_INFO before starting so that writes at LV_INFO are kept, and fails
	 * the test at once if start returns an error.
	 */
	private HntrPureTrace started(String base, int fileNum, int fileSize,
			int mode) {
		HntrPureTrace trace = new HntrPureTrace();
		trace.setLogLevel(Hntrlib.LV_INFO);
		assertNull(trace.startTrace("APP", path(base), fileNum, fileSize, mode));
		return trace;
	}

	private static void put(HntrTrace trace, int count) {
		for (int i = 0; i < count; i++) {
			assertNull(trace.putWithId(Hntrlib.LV_INFO, "pos", "message " + i));
		}
	}

	/**
	 * Also imported by HntrJniTraceTest; the position text serves as the failure message.
	 */
	static void assertError(int code, HntrErrCode ec) {
		assertNotNull(ec);
		assertEquals(code, ec.getErrorCode(), ec.getErrPosInfo());
	}

	@Test
	void startCreatesTheRingAndTheManagementFile() throws Exception {
		HntrPureTrace trace = new HntrPureTrace();
		assertNull(trace.startTrace("APP", path("T"), 3, 4096));
		for (int i = 1; i <= 3; i++) {
			// Each ring file is made at its full size at start, and the management file is 64
			// bytes.
			assertEquals(4096, Files.size(m_dir.resolve("T" + i + ".log")));
		}
		assertFalse(exists("T4.log"));
		assertEquals(64, Files.size(m_dir.resolve("mmap/T.mm")));
		assertTrue(read("T1.log").startsWith("**** APP "));
		assertNull(trace.endTrace());
	}

	@Test
	void startAndEndRefuseBadArgumentsAndState() {
		HntrPureTrace trace = new HntrPureTrace();
		// The file count and size are checked first: 0 or 65 files and 4095 or 16777217 bytes are
		// refused with 1, while 64 files pass below.
		assertError(1, trace.startTrace(null, path("T"), 3, 4096));
		assertError(1, trace.startTrace("APP", null, 3, 4096));
		assertError(1, trace.startTrace("APP", path("T"), 0, 4096));
		assertError(1, trace.startTrace("APP", path("T"), 65, 4096));
		assertError(1, trace.startTrace("APP", path("T"), 3, 4095));
		assertError(1, trace.startTrace("APP", path("T"), 3, 16777217));
		// Mode bit 0x40 is refused even with valid sizes, and the error carries the API name and
		// method id 28.
		HntrErrCode ec = trace.startTrace2("APP", path("T"), 1, 4096, 0x40);
		assertError(1, ec);
		assertEquals("HntrTrace.startTrace2", ec.getApiName());
		assertEquals(28, ec.getMethodId());
		// Ending a trace that never started gives 9, the code for a call in the wrong state.
		assertError(9, trace.endTrace());
		assertNull(trace.startTrace2("APP", path("T"), 64, 4096));
		assertTrue(exists("T64.log"));
		// A second start on a running trace gives 9 through either start method.
		assertError(9, trace.startTrace("APP", path("T"), 3, 4096));
		assertError(9, trace.startTrace2("APP", path("T"), 3, 4096, 0));
		assertNull(trace.endTrace());
		assertError(9, trace.endTrace());
	}

	@Test
	void putWritesOneFormattedLinePerMessage() throws Exception {
		HntrPureTrace trace = started("T", 2, 16384, 0x28);
		assertNull(trace.putWithId(Hntrlib.LV_INFO, "pos", "hello"));
		assertNull(trace.putWithIdMb(Hntrlib.LV_INFO, "pos", "mb"));
		assertNull(trace.putWithIdEx(Hntrlib.LV_WARN, "OTHER", "pos", "ex"));
		assertNull(trace.putWithIdExMb(Hntrlib.LV_WARN, "OTHER", "pos", "exmb"));
		assertNull(trace.putWithMsgType(Hntrlib.LV_ERROR, "OTHER", "pos", "TYPEX",
				"typed"));
		assertNull(trace.putWithMsgTypeMb(Hntrlib.LV_ERROR, "OTHER", "pos", "T",
				"typedmb"));
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 5000; i++) {
			longText.append((char) ('a' + i % 26));
		}
		assertNull(trace.putWithId(Hntrlib.LV_INFO, "pos", longText.toString()));
		assertNull(trace.endTrace());

		String[] lines = read("T1.log").split("\r\n");
		// A line is a four-digit sequence, date and time to the millisecond, five spaces, app name
		// padded to 16, two eight-digit hex ids, position padded to 21 and a space, then the text.
		String head = "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}     ";
		String ids = " [0-9A-F]{8} [0-9A-F]{8} ";
		assertTrue(lines[0].matches("0000 " + head + "APP {13}" + ids
				+ "pos {18} hello"), lines[0]);
		assertTrue(lines[1].matches("0001 " + head + "APP .*pos {18} mb"), lines[1]);
		assertTrue(lines[2].matches("0002 " + head + "OTHER {11}" + ids
				+ "pos {18} ex"), lines[2]);
		assertTrue(lines[3].matches("0003 .*OTHER .*pos {18} exmb"), lines[3]);
		// With a type the position field shrinks to 16, then the type takes 4: TYPEX is cut to
		// TYPE and T padded to four, so both still end at column 21.
		assertTrue(lines[4].matches("0004 " + head + "OTHER {11}" + ids
				+ "pos {13} TYPE typed"), lines[4]);
		assertTrue(lines[5].matches("0005 .*pos {13} T    typedmb"), lines[5]);
		// Text of 5000 characters is cut so the line ends with its first 4095.
		assertTrue(lines[6].endsWith(longText.substring(0, 4095)), lines[6]);
		// The line after the last message starts with the \032 end-of-data byte.
		assertTrue(lines[7].startsWith("\032"));
	}

	@Test
	void putWritesOnlyLevelsBetweenFileThresholdAndLogLevel() throws Exception {
		HntrPureTrace trace = started("T", 2, 4096, 0);
		// Both setters return the previous value.
		assertEquals(0, trace.setFileThreshold(20));
		assertEquals(Hntrlib.LV_INFO, trace.setLogLevel(40));
		// Level 1001 is out of range, so 40 stays and is returned.
		assertEquals(40, trace.setLogLevel(1001));
		assertEquals(40, trace.getLogLevel());
		// With threshold 20 and log level 40 only 20 and 40 are written: 10 is below the threshold
		// and 50 above the log level.
		for (int level : new int[] {10, 20, 40, 50}) {
			assertNull(trace.putWithId(level, "pos", "level" + level));
		}
		// TRACE_OFF as threshold stops output, so 30, between the old bounds, is dropped.
		trace.setFileThreshold(Hntrlib.TRACE_OFF);
		assertNull(trace.putWithId(30, "pos", "off"));
		assertNull(trace.endTrace());
		String text = read("T1.log");
		assertFalse(text.contains("level10"));
		assertTrue(text.contains("level20"));
		assertTrue(text.contains("level40"));
		assertFalse(text.contains("level50"));
		assertFalse(text.contains("off"));
	}

	@Test
	void putRefusedBeforeStartOrWithoutPositionOrText() {
		HntrPureTrace trace = new HntrPureTrace();
		assertError(9, trace.putWithId(0, "pos", "msg"));
		assertError(9, trace.putWithIdEx(0, "A", "pos", "msg"));
		assertError(9, trace.putWithMsgType(0, "A", "pos", "T", "msg"));
		assertError(9, trace.flushBuffer());
		trace = started("T", 2, 4096, 0);
		// A null position gives 1, and the error names putWithId with method id 7.
		HntrErrCode ec = trace.putWithId(0, null, "msg");
		assertError(1, ec);
		assertEquals("HntrTrace.putWithId", ec.getApiName());
		assertEquals(7, ec.getMethodId());
		assertError(1, trace.putWithMsgTypeMb(0, "A", "pos", "T", null));
		assertNull(trace.endTrace());
		// After end, writes are refused with 9 again.
		assertError(9, trace.putWithIdMb(0, "pos", "msg"));
	}

	@Test
	void fullFileRotatesToTheNextAndRoundToTheFirst() throws Exception {
		HntrPureTrace trace = started("T", 2, 4096, 0);
		// 100 lines overflow two 4096-byte files, so writing wraps from T2 back to T1 and
		// overwrites its start.
		put(trace, 100);
		assertNull(trace.endTrace());
		String first = read("T1.log");
		String second = read("T2.log");
		assertTrue(second.startsWith("**** ") && second.contains("message 40\r\n"));
		// A wrapped-into file gets a file header but not the start header with the app name.
		assertTrue(first.startsWith("**** ") && !first.startsWith("**** APP"));
		// The newest message sits right before the \032 end byte, while message 0 was overwritten.
		assertTrue(first.contains("message 99\r\n\032"));
		assertFalse(first.contains("message 0\r\n"));
	}

	@Test
	void instancesOnOneBaseGoOnWhereTheLastStopped() throws Exception {
		// Two instances on base T share one ring through the management file, so each line lands
		// after the last one written by either.
		HntrPureTrace first = started("T", 2, 4096, 0x28);
		HntrPureTrace second = started("T", 2, 4096, 0x28);
		assertNull(first.putWithId(0, "pos", "one"));
		assertNull(second.putWithId(0, "pos", "two"));
		assertNull(first.putWithId(0, "pos", "three"));
		assertNull(first.endTrace());
		assertNull(second.endTrace());
		HntrPureTrace third = started("T", 2, 4096, 0x28);
		assertNull(third.putWithId(0, "pos", "four"));
		assertNull(third.endTrace());
		String text = read("T1.log");
		// Sequence numbers count per instance: one and three from the first are 0000 and 0001, two
		// from the second is 0000, and the third instance starts at 0000 yet appends after three.
		assertTrue(text.matches("(?s)0000 .* one\r\n0000 .* two\r\n0001 .* three\r\n"
				+ "0000 .* four\r\n\032.*"), text);
	}

	@Test
	void writeNeedsTheLockUnlessNoExclusion() throws Exception {
		HntrPureTrace locked = started("T", 2, 4096, 0);
		HntrPureTrace free = started("F", 2, 4096, Hntrlib.HNTR_NO_EXCLUSION);
		locked.setLockRetryTimes(0);
		assertEquals(1, locked.getLockRetryTimes());
		locked.setLockSleepTime(-1);
		assertEquals(0, locked.getLockSleepTime());
		for (String base : new String[] {"T", "F"}) {
			// Holding an OS lock on the management file makes the locked trace give up with 16
			// after its single try, while the no-exclusion trace writes anyway.
			try (FileChannel channel = FileChannel.open(
					m_dir.resolve("mmap/" + base + ".mm"), StandardOpenOption.WRITE);
					FileLock lock = channel.lock()) {
				HntrPureTrace trace = base.equals("T") ? locked : free;
				HntrErrCode ec = trace.putWithId(0, "pos", "while locked");
				if (trace == locked) {
					assertError(16, ec);
				} else {
					assertNull(ec);
				}
			}
		}
		assertNull(locked.putWithId(0, "pos", "after"));
		assertNull(locked.endTrace());
		assertNull(free.endTrace());
		// The refused line never reaches T1.log, but the write after the lock is released does.
		assertFalse(read("T1.log").contains("while locked"));
		assertTrue(read("T1.log").contains("after"));
		assertTrue(read("F1.log").contains("while locked"));
	}

	@Test
	void getModeGivesBackTheModeSet() {
		HntrPureTrace trace = started("T", 2, 4096,
				Hntrlib.HNTR_NOT_OUTPUT_FILE_HEADER);
		// HNTR_NOT_OUTPUT_FILE_HEADER has the value 8.
		assertEquals(8, trace.getMode());
		// setMode is refused with 9 while the trace runs.
		assertError(9, trace.setMode(0));
		assertNull(trace.endTrace());
		assertNull(trace.startTrace("APP", path("T"), 2, 4096, 8));
		assertEquals(8, trace.getMode());
		assertNull(trace.endTrace());
		// After end an invalid mode gives 1 and the mode of the last start stays.
		assertError(1, trace.setMode(0x40));
		assertEquals(8, trace.getMode());
	}

	@Test
	void modeBitsChangeWhatStartAndWriteDo() throws Exception {
		// extensible: a later start may grow the ring, else it stays
		assertNull(started("X", 2, 4096, 1).endTrace());
		// With bit 1 a later start grows X to 3 files of 8192 bytes; without it F keeps its first
		// shape and no F3.log appears.
		assertNull(started("X", 3, 8192, 1).endTrace());
		assertEquals(8192, Files.size(m_dir.resolve("X3.log")));
		assertNull(started("F", 2, 4096, 0).endTrace());
		assertNull(started("F", 3, 8192, 0).endTrace());
		assertFalse(exists("F3.log"));
		// not initialize: the other files are not filled
		assertNull(started("N", 2, 4096, 2).endTrace());
		// Without filling, N2.log stays below the 4096 bytes it would get otherwise.
		assertTrue(Files.size(m_dir.resolve("N2.log")) < 4096);
		// create on demand: the next file only when it is needed
		HntrPureTrace trace = started("C", 2, 4096, 4);
		assertFalse(exists("C2.log"));
		// 60 lines overflow 4096 bytes, and only then is C2.log made.
		put(trace, 60);
		assertTrue(exists("C2.log"));
		assertNull(trace.endTrace());
		// no file header and no start header
		trace = started("H", 2, 4096, 0x28);
		put(trace, 60);
		assertNull(trace.endTrace());
		assertTrue(read("H1.log").startsWith("0000 "));
		// After rotation H2.log also starts with a four-digit sequence, so no header is written
		// there either.
		assertTrue(read("H2.log").matches("(?s)\\d{4} .*"));
		// no start header only: the file header stays
		trace = started("S", 2, 4096, 0x20);
		put(trace, 1);
		assertNull(trace.endTrace());
		assertTrue(read("S1.log").startsWith("**** "));
		assertFalse(read("S1.log").contains("**** APP"));
	}

	@Test
	void flushAndEndPutTheDataInTheFiles() throws Exception {
		HntrPureTrace trace = started("T", 2, 4096, 0);
		assertNull(trace.putWithId(0, "pos", "flushed"));
		// flushBuffer alone makes the line readable in the file before end.
		assertNull(trace.flushBuffer());
		assertTrue(read("T1.log").contains("flushed"));
		assertNull(trace.endTrace());
		// After end, both end and flush are refused with 9.
		assertError(9, trace.endTrace());
		assertError(9, trace.flushBuffer());
	}

	@Test
	void backupCopiesTheRingOldestFirst() throws Exception {
		HntrPureTrace trace = started("T", 2, 4096, 0);
		put(trace, 100);
		// A backup while running copies the ring oldest first and ends with the newest message,
		// without the \032 end byte.
		assertNull(trace.traceBackup(path("bk.log")));
		assertNull(trace.endTrace());
		String text = read("bk.log");
		assertTrue(text.startsWith("**** "));
		assertTrue(text.endsWith("message 99\r\n"));
		int at = text.indexOf("message ");
		// The first message found must be above 0, since early ones were overwritten, and the rest
		// must follow in order up to 99.
		int first = Integer.parseInt(text.substring(at + 8, text.indexOf('\r', at)));
		assertTrue(first > 0);
		for (int i = first; i < 100; i++) {
			at = text.indexOf("message " + i + "\r\n", at);
			assertTrue(at > 0, "message " + i);
		}
	}

	@Test
	void backupRefusesBadNamesAndState() throws Exception {
		HntrPureTrace trace = new HntrPureTrace();
		assertError(9, trace.traceBackup(path("bk.log")));
		trace = started("T", 2, 4096, 0);
		assertError(1, trace.traceBackup(null));
		// A name ending in a separator, a name of an existing directory and a negative generation
		// count are refused with 1.
		assertError(1, trace.traceBackup(path("sub") + "/"));
		assertError(1, trace.traceBackup(m_dir.toString()));
		assertError(1, trace.traceBackup(path("bk.log"), -1));
		// The missing directory sub is made for the backup.
		assertNull(trace.traceBackup(path("sub/bk.log")));
		assertNull(trace.endTrace());
	}

	@Test
	void backupGenerationsKeepAtMostTheCount() throws Exception {
		HntrPureTrace trace = started("T", 2, 4096, 0);
		for (int i = 1; i <= 4; i++) {
			assertNull(trace.putWithId(0, "pos", "backup " + i));
			// With count 3 each backup moves older copies up one suffix and drops a fourth, so
			// after four backups bk.log1 to bk.log3 remain, bk.log1 the newest, and no plain
			// bk.log.
			assertNull(trace.traceBackup(path("bk.log"), 3));
		}
		// With count 20 the suffix has two digits, so the first generation is gen.log01.
		assertNull(trace.traceBackup(path("gen.log"), 20));
		assertNull(trace.endTrace());
		assertTrue(exists("bk.log2") && exists("bk.log3"));
		assertFalse(exists("bk.log4") || exists("bk.log"));
		assertTrue(read("bk.log1").contains("backup 4"));
		assertTrue(exists("gen.log01"));
	}

	@Test
	void clearKeepsTheNewestOrDeletesTheOld() throws Exception {
		long now = System.currentTimeMillis();
		// a1 to a3 are 1000, 2000 and 3000 seconds old.
		for (int i = 1; i <= 3; i++) {
			Files.createFile(m_dir.resolve("a" + i + ".log")).toFile()
					.setLastModified(now - i * 1000000L);
		}
		Files.createFile(m_dir.resolve("b.txt")).toFile().setLastModified(0);
		HntrPureTrace trace = new HntrPureTrace();
		// Keeping 2 by count deletes the oldest match, a3.log.
		assertNull(trace.logFileClearByNum(path("a?.log"), 2));
		assertTrue(exists("a1.log") && exists("a2.log"));
		assertFalse(exists("a3.log"));
		// By age, matches older than 1500 seconds go, so a2.log at 2000 seconds is deleted; b.txt
		// is older but does not match *.log.
		assertNull(trace.logFileClearByTime(path("*.log"), 1500));
		assertTrue(exists("a1.log") && exists("b.txt"));
		assertFalse(exists("a2.log"));
	}

	@Test
	void clearRefusesBadArguments() {
		HntrPureTrace trace = new HntrPureTrace();
		assertError(1, trace.logFileClearByNum(null, 1));
		assertError(1, trace.logFileClearByNum(path("*.log"), -1));
		assertError(1, trace.logFileClearByTime(null, 1));
		assertError(1, trace.logFileClearByTime(path("*.log"), -1));
		// A directory that does not exist gives 11 for either kind of clear.
		assertError(11, trace.logFileClearByNum(path("none/*.log"), 1));
		assertError(11, trace.logFileClearByTime(path("none/*.log"), 1));
	}

	@Test
	void encodingSetsTheCharsetOfTheTrace() throws Exception {
		HntrPureTrace trace = new HntrPureTrace();
		assertError(23, trace.setEncoding("no-such-charset"));
		// Unknown and malformed charset names both give 23.
		assertError(23, trace.setEncoding("bad name!"));
		assertNull(trace.setEncoding("UTF-16"));
		assertEquals("UTF-16", trace.getEncoding());
		trace.setLogLevel(Hntrlib.LV_INFO);
		assertNull(trace.startTrace("APP\u00e9", path("T"), 2, 4096));
		for (int i = 0; i < 60; i++) {
			assertNull(trace.putWithId(0, "pos", "mess\u00e9 " + i));
		}
		assertNull(trace.traceBackup(path("bk.log")));
		assertNull(trace.endTrace());
		String text = new String(Files.readAllBytes(m_dir.resolve("bk.log")),
				StandardCharsets.UTF_16);
		assertTrue(text.contains("APP\u00e9 "));
		// In UTF-16 each separately encoded piece starts with a byte order mark, so one shows up
		// before the line end when the backup is decoded.
		assertTrue(text.endsWith("mess\u00e9 59\ufeff\r\n"), text);
	}

	@Test
	void encodingComesFromTheSystemProperty() {
		try {
			// The system property sets the encoding of new traces of both kinds; an unknown name
			// leaves it null.
			System.setProperty("hitachi.hntrlib.encoding", "UTF-16LE");
			assertEquals("UTF-16LE", new HntrPureTrace().getEncoding());
			assertEquals("UTF-16LE", new HntrJniTrace().getEncoding());
			System.setProperty("hitachi.hntrlib.encoding", "no-such-charset");
			assertNull(new HntrPureTrace().getEncoding());
		} finally {
			// Cleared in finally so later tests get the default encoding.
			System.clearProperty("hitachi.hntrlib.encoding");
		}
	}

	@Test
	void chFileAttrIsNotImplemented() {
		HntrErrCode ec = new HntrPureTrace().chFileAttr(0644);
		// chFileAttr gives 21 with a fixed message.
		assertError(21, ec);
		assertEquals("This method is not implemented.", ec.getErrPosInfo());
	}
}
