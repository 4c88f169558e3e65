/*
 * Feeds encoded text, then the end-of-trace indicator made by the header generator, then a stale
 * line into the end-of-trace stream, and checks that reading stops exactly at the indicator in
 * several charsets.
 */
package jp.co.elbelio.soft.hntrlibM;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class HntrEofTerminatedInputStreamTest {

	/**
	 * Builds the parts, the indicator and a stale line, reads the stream in 16-byte chunks until
	 * read returns 0 or less, and decodes the result in the same charset.
	 */
	private static String readToMark(String encoding, String... parts)
			throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (String part : parts) {
			data.write(part.getBytes(encoding));
		}
		data.write(new HntrPureTraceFileHeaderGeneratorImpl(null, encoding)
				.generateEndOfTraceIndicator());
		data.write("old line\r\n".getBytes(encoding));
		HntrEofTerminatedInputStream in = new HntrEofTerminatedInputStream(
				new ByteArrayInputStream(data.toByteArray()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[16];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), encoding);
	}

	@Test
	void stopsAtTheEndOfDataMarkAfterANewline() throws Exception {
		String text = "line\032 1\r\nline 2\r\n";
		for (String encoding : new String[] {"UTF-8", "UTF-16LE", "UTF-32"}) {
			assertEquals(text, readToMark(encoding, text), encoding);
		}
		// each piece written in UTF-16 starts with its byte order mark
		assertEquals("line 1\r\nline 2\r\n", readToMark("UTF-16", "line 1\r\n",
				"line 2\r\n").replace("\ufeff", ""));
	}

	@Test
	void markAtTheStartIsAnEmptyStream() throws Exception {
		assertEquals("", readToMark("UTF-8"));
		assertEquals("", readToMark("UTF-16"));
	}
}
