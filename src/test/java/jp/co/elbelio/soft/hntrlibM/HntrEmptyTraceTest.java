/*
 * Checks that the empty trace answers each trace call shown, from start through backup to end,
 * with a null error code and leaves the temporary directory without any file.
 */
package jp.co.elbelio.soft.hntrlibM;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HntrEmptyTraceTest {

	@TempDir
	Path m_dir;

	@Test
	void emptyTraceAcceptsEveryCallAndWritesNothing() {
		HntrTrace trace = new HntrEmptyTrace();
		assertNull(trace.startTrace("APP", m_dir + "/T", 2, 4096, 0));
		assertNull(trace.putWithId(0, "pos", "msg"));
		assertNull(trace.putWithMsgType(0, "APP", "pos", "TYPE", "msg"));
		assertNull(trace.flushBuffer());
		assertNull(trace.traceBackup(m_dir + "/bk.log", 3));
		assertNull(trace.endTrace());
		// An empty listing shows that neither ring files nor the backup file were made.
		assertArrayEquals(new String[0], m_dir.toFile().list());
	}
}
