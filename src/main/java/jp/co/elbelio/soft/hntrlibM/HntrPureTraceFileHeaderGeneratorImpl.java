/*
 * Builds the text written at the top of trace files and at the end of a trace, encoding it with
 * the charset set by the owning trace class or the platform default. Both header methods end with
 * the same two lines from addFileHeader: a system and time-zone line, then the column titles. The
 * start header puts one more line before them, with the application name, PID, file size, file
 * count and buffer count. Any failure while building a header yields an empty array instead of an
 * exception.
 */
package jp.co.elbelio.soft.hntrlibM;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class HntrPureTraceFileHeaderGeneratorImpl
		implements HntrPureTraceFileHeaderGenerator {

	private String m_appName = "";
	private HntrTraceFormat m_format;
	private String m_encoding;
	/**
	 * Cached end-marker bytes; setEncoding clears them so the next request encodes again with the
	 * new charset.
	 */
	private byte[] m_eofBytes = null;

	public HntrPureTraceFileHeaderGeneratorImpl(HntrTraceFormat format,
			String encoding) {
		m_format = format;
		m_encoding = encoding;
	}

	public byte[] generateStartHeader(int fileNum, int fileSize, int buffNum) {

		try {
			StringBuffer buf = new StringBuffer(1024);
			buf.append("**** ");
			m_format.adjustToLeft(m_appName, buf, 16).append(' ');
			m_format.addHexWithZero(
					Hntrlib.PID, buf, 8).append(' ');
			// File size is printed in 10 columns, file count in 4, and buffer count as eight hex
			// digits.
			m_format.addDec(fileSize, buf, 10).append(' ');
			m_format.addDec(fileNum, buf, 4).append(' ');
			m_format.addHexWithZero(buffNum, buf, 8).append("\r\n");

			return encodeToBytes(addFileHeader(buf).toString());

		} catch (Throwable e) {
			// どっからどんな例外が出るか分らないので想定外のエラーをありったけ拾う
			return new byte[0];
		}

	}

	public byte[] generateFileHeader() {
		try {
			StringBuffer buf = new StringBuffer(1024);
			return encodeToBytes(addFileHeader(buf).toString());
		} catch (Throwable e) {
			// どっからどんな例外が出るか分らないので想定外のエラーをありったけ拾う
			return new byte[0];
		}
	}

	public byte[] generateEndOfTraceIndicator() {
		if (m_eofBytes == null) {
			m_eofBytes = encodeToBytes(
					"\032\r\n\r\n\r\n\r\n" +
							"----------< End of Data >----------\r\n\r\n");
		}
		return m_eofBytes;
	}

	private StringBuffer addFileHeader(StringBuffer buf) {
		buf.append("**** ");
		// Operating system name and version share one 60-column field.
		m_format.adjustToLeft(
				new StringBuffer().append(System.getProperty("os.name"))
				.append(' ').append(System.getProperty("os.version"))
				.toString(), buf, 60);
		buf.append("                  ");
		m_format.adjustToLeft("TZ=" +
				TimeZone.getDefault().getID(),
				buf, 32).append(' ');
		// The time is taken when the header is built, so each file header shows its own creation
		// time.
		m_format.addDate(new Date(), buf);
		buf.append("\r\n");

		// カラム見出し行
		buf.append("     yyyy/mm/dd hh:mm:ss.sss");
		buf.append("                      pid      tid      ");
		buf.append("message-id            message(LANG=");
		buf.append(Locale.getDefault().getLanguage());
		buf.append(")\r\n");

		return buf;
	}

	/**
	 * If encoding fails the charset is dropped for this generator only, and later headers use the
	 * platform default.
	 */
	private byte[] encodeToBytes(String source) {
		if (m_encoding == null) {
			return source.getBytes();
		} else {
			try {
				return source.getBytes(m_encoding);
			} catch (UnsupportedEncodingException e) {
				//通常は発生しない例外だが発生しても落ちないようにする
				m_encoding = null;
				return source.getBytes();
			}
		}
	}

	public void setApplicationName(String applName) {
		m_appName = applName;
	}

	public void setEncoding(String encoding) {
		m_encoding = encoding;
		m_eofBytes = null;
	}

}
