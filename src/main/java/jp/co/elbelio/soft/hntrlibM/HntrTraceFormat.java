/*
 * Builds fixed-width text fields for trace output by appending them to a caller's StringBuffer.
 * The static helpers fit a string to an exact width, padding with spaces on the right or left or
 * with leading zeros, and cutting it when it is too long. The number helpers turn an int into
 * decimal or uppercase hex text and pass it to one of those helpers. Dates are formatted either
 * with a pattern given on each call or with the formatter stored at construction. Every method
 * returns the buffer it was given, so calls can be chained.
 */
package jp.co.elbelio.soft.hntrlibM;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class HntrTraceFormat {

	private SimpleDateFormat simpleDateFormat;
	
	public HntrTraceFormat(final String _pattern) {
		// The English locale keeps month and day names the same whatever the platform's default
		// locale is.
		simpleDateFormat = new SimpleDateFormat(_pattern, Locale.ENGLISH);
	}
	
	/**
	 * A width of zero or less appends nothing; otherwise exactly _maxLength characters are
	 * appended, e.g. "ab" at width 4 gives "ab  " and "abcdef" gives "abcd".
	 */
	public static StringBuffer adjustToLeft(final String _string, final StringBuffer _stringBuffer, final int _maxLength) {
		if (_maxLength > 0) {
			final String newString;
			if (_string.length() >= _maxLength) {
				newString = _string.substring(0, _maxLength);
			} else {
				int remaining;
				final StringBuffer sb = new StringBuffer(_string);
				for (remaining = 0; remaining < _maxLength-_string.length(); remaining++) {
					sb.append(' ');
				}
				newString = sb.toString();
			}
			_stringBuffer.append(newString);
		}
		return _stringBuffer;
	}
	
	public static StringBuffer adjustToRight(final String _string, final StringBuffer _stringBuffer, final int _maxLength) {
		if (_maxLength > 0) {
			final String newString;
			if (_string.length() >= _maxLength) {
				// Too-long input keeps its last characters, e.g. "abcdef" at width 4 gives "cdef".
				newString = _string.substring(_string.length()-_maxLength, _string.length());
			} else {
				int remaining;
				final StringBuffer sb = new StringBuffer();
				for (remaining = 0; remaining < _maxLength-_string.length(); remaining++) {
					sb.append(' ');
				}
				sb.append(_string);
				newString = sb.toString();
			}
			_stringBuffer.append(newString);
		}
		return _stringBuffer;
	}

	public static StringBuffer padZero(final String _string, final StringBuffer _stringBuffer, final int _maxLength) {
		if (_maxLength > 0) {
			final String newString;
			if (_string.length() >= _maxLength) {
				newString = _string.substring(_string.length()-_maxLength, _string.length());
			} else {
				int remaining;
				final StringBuffer sb = new StringBuffer();
				for (remaining = 0; remaining < _maxLength-_string.length(); remaining++) {
					sb.append('0');
				}
				sb.append(_string);
				newString = sb.toString();
			}
			_stringBuffer.append(newString);
		}
		return _stringBuffer;
	}

	public static StringBuffer addDec(final int _integer, final StringBuffer _stringBuffer, final int _maxLength) {
		return adjustToRight(Integer.toString(_integer), _stringBuffer, _maxLength);
	}
	
	public static StringBuffer addDecWithZero(final int _integer, final StringBuffer _stringBuffer, final int _maxLength) {
		return padZero(Integer.toString(_integer), _stringBuffer, _maxLength);
	}

	/**
	 * For example, 255 at width 4 gives "00FF"; a negative int yields eight hex digits, so a
	 * smaller width keeps only the low digits.
	 */
	public static StringBuffer addHexWithZero(final int _integer, final StringBuffer _stringBuffer, final int _maxLength) {
		return padZero(Integer.toHexString(_integer).toUpperCase(), _stringBuffer, _maxLength);
	}
	
	/**
	 * Unlike the instance method, this uses the default locale and builds a new formatter on each
	 * call.
	 */
	public static StringBuffer addDate(final Date _date, final StringBuffer _stringBuffer, final String _pattern) {
		
		// Create SimpleDateFormat on the fly.
		return (new SimpleDateFormat(_pattern)).format(_date, _stringBuffer, new FieldPosition(0));
	}
	
	public StringBuffer addDate(final Date _date, final StringBuffer _stringBuffer) {
		
		// Use stored SimpleDateFormat object.
		return simpleDateFormat.format(_date, _stringBuffer, new FieldPosition(0));
	}
}
