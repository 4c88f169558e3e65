/*
 * Implements the trace API by formatting each message into a fixed-column text line and handing
 * its bytes to a HntrPureTraceFile, while a HntrPureTraceFileHeaderGeneratorImpl supplies the file
 * headers. A successful startTrace must come first: until then the put, backup, flush and endTrace
 * methods only return an E_ILLEGAL_CALL error code, and endTrace clears that state so tracing can
 * be started again. A message passes the level filter in isLevelOk, then putMsg builds the line
 * and writes it to the file. Errors are returned as HntrErrCode values rather than thrown, and
 * each public wrapper adds its own API name and id to an error coming from the call below it.
 */
package jp.co.elbelio.soft.hntrlibM;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * トレース制御を行うクラスです。
 */
public class HntrPureTrace implements HntrTrace {

	/**
	 * Date pattern given to the HntrTraceFormat shared with the header generator, so message lines
	 * and file headers print timestamps the same way.
	 */
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";

	// setLogLevel()で設定された値
	private int m_logLevel = 0;

	// setFileThreshold()で設定された値
	private int m_fileThreshold = 0;

	// startTrace()で指定されたアプリケーション名
	private String m_appName;

	// メッセージ通番
	private int m_msgCount;

	// アプリケーションの初期化状態。
	// APIの連続呼び出しを抑止するためのもの。
	private boolean m_isInitialized = false;

	/**
	 * Charset name used to turn text into bytes, where null means the platform default; set at
	 * construction and by setEncoding, and reset to null by encodeToBytes if encoding with it
	 * fails.
	 */
	private String m_encoding;
	/**
	 * One formatter instance serves both the message lines built here and the headers built by the
	 * generator.
	 */
	private HntrTraceFormat m_format = new HntrTraceFormat(DATE_FORMAT);
	/**
	 * Kept here so the application name and encoding can be passed on to it after construction.
	 */
	private HntrPureTraceFileHeaderGeneratorImpl m_headerGenerator;
	/**
	 * Owns the output file; every write, flush, backup, mode and lock setting goes through it.
	 */
	private HntrPureTraceFile m_traceFile;

	/**
	 * HntrPureTraceクラスのインスタンスを構築します。
	 */
	public HntrPureTrace() {

		String encoding = null;
		// An encoding read from the system property is kept only if the JVM supports it; an
		// unsupported or malformed name, or any error while reading the property, leaves it null
		// so the platform default is used.
		try {
			encoding = System.getProperty("hitachi.hntrlib.encoding");
			if (encoding != null && !Charset.isSupported(encoding)) {
				encoding = null;
			}
		} catch (Throwable e) {
			encoding = null;
		}
		m_encoding = encoding;

		// The generator gets the same format and encoding, and the trace file is built around it,
		// so the headers the file writes follow this instance's settings.
		m_headerGenerator = new HntrPureTraceFileHeaderGeneratorImpl(
				m_format, encoding);
		m_traceFile = new HntrPureTraceFile(m_headerGenerator);
	}

	/**
	 * 出力ログレベルを設定します。
	 * <P>-1以上1000以下の値のみ設定され、それ以外の値は無視されます。
	 * @param level 出力ログレベル
	 * @return 以前の設定値
	 */
	public synchronized int setLogLevel(int level) {
		int prevLevel = m_logLevel;

		// Values outside TRACE_OFF..LV_MAX are ignored, but the previous value is returned either
		// way.
		if (Hntrlib.TRACE_OFF <= level && level <= Hntrlib.LV_MAX) {
			m_logLevel = level;
		}
		return prevLevel;
	}

	/**
	 * 現在の出力ログレベルを取得します。
	 * @return 出力ログレベル
	 */
	public int getLogLevel() {
		return m_logLevel;
	}

	/**
	 * ファイルに出力する最小のレベルを設定します。
	 * <P>-1以上1000以下の値のみ設定され、それ以外の値は無視されます。
	 * @param threshold 出力ログレベル
	 * @return 以前の設定値
	 */
	public synchronized int setFileThreshold(int threshold) {
		int prevThreshold = m_fileThreshold;

		// Same range and same return rule as setLogLevel.
		if (Hntrlib.TRACE_OFF <= threshold
				&& threshold <= Hntrlib.LV_MAX) {
			m_fileThreshold = threshold;
		}
		return prevThreshold;
	}

	/**
	 * このメソッドは使用しません。
	 * @param threshold このパラメタは使用しません。
	 * @return -1が返ります。
	 */
	public int setShmThreshold(int threshold) {
		return -1;
	}

	/**
	 * アプリケーションの稼動開始を通知します。
	 * アプリケーション稼動中に1回のみ呼び出す可能性があります。
	 * プロセス内で１回実行されるのみです。
	 * @param applName アプリケーション名 (APID) [ "ACTEST01"  ]
	 * @param baseName 出力するファイルのベースとなるファイル名 [ /tmp/TRACE ]
	 * @param fileNum 出力するファイル数 1 から64まで。
	 * @param fileSize 出力するファイルサイズ(Byte) 4K(Byte)から16M(Byte)まで。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	public synchronized HntrErrCode startTrace(String applName, String baseName,
			int fileNum, int fileSize) {
		try {

			// A second start while tracing is active is refused before any argument is checked or
			// the open file is touched.
			if (m_isInitialized) {
				return new HntrErrCode(HntrErrCode.cs_apiName[6],
						HntrErrCode.cs_errPos[11],
						HntrErrCode.MID_START_TRACE,
						HntrErrCode.E_ILLEGAL_CALL);

			} else if (applName == null || baseName == null ||
					fileNum < Hntrlib.MIN_ROTATION_CYCLE ||
					Hntrlib.MAX_ROTATION_CYCLE < fileNum ||
					fileSize < Hntrlib.MIN_FILE_SIZE ||
					Hntrlib.MAX_FILE_SIZE < fileSize) {
				// The bounds are Hntrlib constants, inclusive at both ends: fileNum from
				// MIN_ROTATION_CYCLE to MAX_ROTATION_CYCLE, fileSize from MIN_FILE_SIZE to
				// MAX_FILE_SIZE.
				return new HntrErrCode(HntrErrCode.cs_apiName[6],
						HntrErrCode.cs_errPos[1],
						HntrErrCode.MID_START_TRACE,
						HntrErrCode.E_INVALID_ARGS);
			}

			// The name is stored for putWithId and as putMsg's fallback, and is handed to the
			// header generator before the file is opened so that headers written from then on
			// carry it.
			m_headerGenerator.setApplicationName(m_appName = applName);

			// The sequence number printed in each line restarts at 0 on every start.
			m_msgCount = 0;

			HntrErrCode ec = m_traceFile.open(
					baseName, fileNum, fileSize);
			if (ec != null) {
				ec.addApiNameAndId(HntrErrCode.cs_apiName[6],
						HntrErrCode.MID_START_TRACE);
				return ec;
			}

			// Set only after open succeeds, so a failed open leaves the instance able to try
			// startTrace again.
			m_isInitialized = true;

			return null;

		} catch (Throwable e) {
			// どっからどんな例外が出るかが分らないので
			// 想定外のエラーを拾ってから早期返却
			return new HntrErrCode(HntrErrCode.cs_apiName[6], e.getMessage(),
					HntrErrCode.MID_START_TRACE, HntrErrCode.E_UNEXPECTED);
		}
	}

	/**
	 * アプリケーションの稼動開始を通知します。
	 * アプリケーション稼働中に1回のみ呼び出す可能性があります。
	 * Note: Java言語API専用です。
	 * @param applName アプリケーション名 (APID) [ "ACTEST01"  ]
	 * @param baseName 出力するファイルのベースとなるファイル名 [ /tmp/TRACE ]
	 * @param fileNum 出力するファイル数 1 から64まで。
	 * @param fileSize 出力するファイルサイズ(Byte) 4K(Byte)から16M(Byte)まで。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	public synchronized HntrErrCode startTrace2(String applName,
			String baseName, int fileNum, int fileSize) {

		HntrErrCode ec = startTrace(applName, baseName, fileNum, fileSize);
		// On error the code already holds startTrace's name; this layer appends its own name and
		// id so both calls appear.
		if (ec != null) {
			ec.addApiNameAndId("HntrTrace.startTrace2",
					HntrErrCode.MID_START_TRACE2);
		}
		return ec;
	}

	/**
	 * アプリケーションの稼動開始を通知します。
	 * アプリケーション稼動中に1回のみ呼び出す可能性があります。
	 * プログラム内で一回実行されるのみです。
	 * @param applName アプリケーション名 (APID) [ "ACTEST01"  ]
	 * @param baseName 出力するファイルのベースとなるファイル名 [ /tmp/TRACE ]
	 * @param fileNum 出力するファイル数 1 から64まで。
	 * @param fileSize 出力するファイルサイズ(Byte) 4K(Byte)から16M(Byte)まで。
	 * @param mode 出力するログスタイルのモード(TS_APPEND あるいは TS_OVERWRITE)
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	public synchronized HntrErrCode startTrace(String applName, String baseName,
			int fileNum, int fileSize, int mode) {

		// Checked here as well as in startTrace so that a repeated start cannot change the mode of
		// the file that is already open.
		if (m_isInitialized) {
			return new HntrErrCode(HntrErrCode.cs_apiName[6],
					HntrErrCode.cs_errPos[11],
					HntrErrCode.MID_START_TRACE,
					HntrErrCode.E_ILLEGAL_CALL);
		}
		// The mode is applied before the file is opened; if the trace file rejects it, startTrace
		// is never called.
		HntrErrCode ec = setMode(mode);
		if (ec != null) {
			ec.addApiNameAndId("HntrTrace.startTrace",
					HntrErrCode.MID_START_TRACE);
			return ec;
		}

		return startTrace(applName, baseName, fileNum, fileSize);
	}

	/**
	 * アプリケーションの稼動開始を通知します。
	 * アプリケーション稼働中に1回のみ呼び出す可能性があります。
	 * Note: Java言語API専用です。
	 * @param applName アプリケーション名 (APID) [ "ACTEST01"  ]
	 * @param baseName 出力するファイルのベースとなるファイル名 [ /tmp/TRACE ]
	 * @param fileNum 出力するファイル数 1 から64まで。
	 * @param fileSize 出力するファイルサイズ(Byte) 4K(Byte)から16M(Byte)まで。
	 * @param mode 出力するログスタイルのモード(TS_APPEND あるいは TS_OVERWRITE)
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	public synchronized HntrErrCode startTrace2(String applName,
			String baseName, int fileNum, int fileSize, int mode) {

		HntrErrCode ec = startTrace(applName, baseName, fileNum, fileSize, mode);
		if (ec != null) {
			ec.addApiNameAndId("HntrTrace.startTrace2",
					HntrErrCode.MID_START_TRACE2);
		}
		return ec;
	}

	/**
	 * アプリケーションの稼動終了を通知します。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	public synchronized HntrErrCode endTrace() {

		if (!m_isInitialized) {
			return new HntrErrCode(HntrErrCode.cs_apiName[7],
					HntrErrCode.cs_errPos[11],
					HntrErrCode.MID_END_TRACE, HntrErrCode.E_ILLEGAL_CALL);
		}

		// The flag is cleared before close, so even if close fails or throws, the instance counts
		// as stopped and may be started again.
		m_isInitialized = false;
		HntrErrCode ec = null;
		try {
			ec = m_traceFile.close();
		} catch (Throwable e) {
			// どっからどんな例外が出るかが分らないので
			// 想定外のエラーを拾ってから早期返却
			return new HntrErrCode(HntrErrCode.cs_apiName[7], e.getMessage(),
					HntrErrCode.MID_END_TRACE, HntrErrCode.E_UNEXPECTED);
		}

		if (ec != null) {
			ec.addApiNameAndId(HntrErrCode.cs_apiName[7],
					HntrErrCode.MID_END_TRACE);
		}
		return ec;
	}

	/**
	 * 指定されたログレベルが出力可能な場合にログを出力するメソッド
	 * @param level ログの出力レベル
	 * @param pos メッセージを出力した位置(ソース名、関数名、行番号など)
	 * @param msg メッセージの内容 4095バイトを超える部分は切り捨てられます。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	public HntrErrCode putWithId(int level, String pos, String msg) {

		if (!m_isInitialized) {
			return new HntrErrCode(HntrErrCode.cs_apiName[9],
					HntrErrCode.cs_errPos[11], HntrErrCode.MID_PUT_WITH_ID,
					HntrErrCode.E_ILLEGAL_CALL);
		} else if (!isLevelOk(level)) {
			// A level that fails isLevelOk returns null, the same result as a successful write, so
			// filtered messages are silent.
			return null;
		}
		// Uses the name given to startTrace; the null message type selects the single 21-column
		// position field in putMsg.
		HntrErrCode ec = putMsg(m_appName, pos, null, msg);
		if (ec != null) {
			ec.addApiNameAndId(HntrErrCode.cs_apiName[9], HntrErrCode.MID_PUT_WITH_ID);
		}
		return ec;
	}

	/**
	 * 指定されたログレベルが出力可能な場合にログを出力するメソッド
	 * @param level ログの出力レベル
	 * @param pos メッセージを出力した位置(ソース名、関数名、行番号など)
	 * @param msg メッセージの内容 4095バイトを超える部分は切り捨てられます。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	public HntrErrCode putWithIdMb(int level, String pos, String msg) {
		HntrErrCode ec = putWithId(level, pos, msg);
		if (ec != null) {
			ec.addApiNameAndId("HntrTrace.putWithIdMb", HntrErrCode.MID_PUT_WITH_ID_MB);
		}
		return ec;
	}

	/**
	 * APIを組み込んだソースファイルとは異なるアプリケーション名でメッセージを出力します。
	 * @param level ログの出力レベル
	 * @param appName 出力するアプリケーション名
	 * @param pos 出力するメッセージを出力した位置(ソース名、関数名、行番号など)
	 * @param msg 出力するメッセージの内容 4095バイトを超える部分は切り捨てられます。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	public HntrErrCode putWithIdEx(int level, String appName, String pos,
			String msg) {

		if (!m_isInitialized) {
			return new HntrErrCode(HntrErrCode.cs_apiName[35],
					HntrErrCode.cs_errPos[11], HntrErrCode.MID_PUT_WITH_ID_EX,
					HntrErrCode.E_ILLEGAL_CALL);
		} else if (!isLevelOk(level)) {
			return null;
		}
		// A null appName is allowed here and is replaced by the startTrace name in putMsg.
		HntrErrCode ec = putMsg(appName, pos, null, msg);
		if (ec != null) {
			ec.addApiNameAndId(HntrErrCode.cs_apiName[35],
					HntrErrCode.MID_PUT_WITH_ID_EX);
		}
		return ec;
	}

	/**
	 * APIを組み込んだソースファイルとは異なるアプリケーション名でメッセージを出力します。
	 * @param level ログの出力レベル
	 * @param appName 出力するアプリケーション名
	 * @param pos 出力するメッセージを出力した位置(ソース名、関数名、行番号など)
	 * @param msg 出力するメッセージの内容 4095バイトを超える部分は切り捨てられます。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	public HntrErrCode putWithIdExMb(int level, String appName, String pos,
			String msg) {

		HntrErrCode ec = putWithIdEx(level, appName, pos, msg);
		if (ec != null) {
			ec.addApiNameAndId("HntrTrace.putWithIdExMb",
					HntrErrCode.MID_PUT_WITH_ID_EX_MB);
		}
		return ec;
	}

	/**
	 * APIを組み込んだソースファイルとは異なるアプリケーション名とメッセージ種別でメッセージを出力します。
	 * Note: Java言語API専用です。
	 * @param level ログの出力レベル
	 * @param appName 出力するアプリケーション名
	 * @param pos 出力するメッセージを出力した位置(ソース名、関数名、行番号など)
	 * @param msgType 出力するメッセージ種別ID 先頭の４バイトだけ利用
	 * @param msg 出力するメッセージの内容 4095バイトを超える部分は切り捨てられます。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	public HntrErrCode putWithMsgType(int level, String appName, String pos,
			String msgType, String msg) {

		if (!m_isInitialized) {
			return new HntrErrCode(HntrErrCode.cs_apiName[36],
					HntrErrCode.cs_errPos[11], HntrErrCode.MID_PUT_WITH_MSG_TYPE,
					HntrErrCode.E_ILLEGAL_CALL);
		} else if (!isLevelOk(level)) {
			return null;
		}

		// With a message type, putMsg gives the position 16 columns and the type a 4-column field
		// after it.
		HntrErrCode ec = putMsg(appName, pos, msgType, msg);
		if (ec != null) {
			ec.addApiNameAndId(HntrErrCode.cs_apiName[36],
					HntrErrCode.MID_PUT_WITH_MSG_TYPE);
		}
		return ec;
	}

	/**
	 * APIを組み込んだソースファイルとは異なるアプリケーション名とメッセージ種別でメッセージを出力します。
	 * Note: Java言語API専用です。
	 * @param level ログの出力レベル
	 * @param appName 出力するアプリケーション名
	 * @param pos 出力するメッセージを出力した位置(ソース名、関数名、行番号など)
	 * @param msgType 出力するメッセージ種別ID 先頭の４バイトだけ利用
	 * @param msg 出力するメッセージの内容 4095バイトを超える部分は切り捨てられます。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	public HntrErrCode putWithMsgTypeMb(int level, String appName, String pos,
			String msgType, String msg) {

		HntrErrCode ec = putWithMsgType(level, appName, pos, msgType, msg);
		if (ec != null) {
			ec.addApiNameAndId("HntrTrace.putWithMsgTypeMb",
					HntrErrCode.MID_PUT_WITH_MSG_TYPE_MB);
		}
		return ec;
	}

	/**
	 * ログファイルをバックアップ世代数だけ残して、
	 * それ以前のファイルを削除するメソッド
	 * @param tarName チェックするトレースファイルのファイル名。
	 * フルパスで指定しますが、ワイルドカード文字を利用しても構いません。
	 * @param genNum バックアップ世代数。 新しい順にこの数までのファイルは削除されません。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	public HntrErrCode logFileClearByNum(String tarName, int genNum) {

		try {
			// genNum 0 deletes every matching regular file; a negative count is rejected.
			if (tarName == null || genNum < 0) {
				return new HntrErrCode("HntrTrace.logFileClearByNum",
						HntrErrCode.cs_errPos[1],
						HntrErrCode.MID_LOG_FILE_CLEAR_BY_NUM, HntrErrCode.E_INVALID_ARGS);
			}
			// 区切り文字をプラットフォームに応じたものに変換する
			tarName = tarName.replace('/', File.separatorChar);
			// Making the path absolute normally guarantees a separator, so the name splits into a
			// directory and a file-name pattern.
			File targetFile = new File(tarName);
			tarName = targetFile.getAbsolutePath();

			int dirSepIndex = tarName.lastIndexOf(File.separatorChar);
			if (dirSepIndex < 0) {
				return new HntrErrCode("HntrTrace.logFileClearByNum",
						HntrErrCode.cs_errPos[17],
						HntrErrCode.MID_LOG_FILE_CLEAR_BY_NUM,
						HntrErrCode.E_INVALID_PATH);
			}
			// Example: /tmp/TRACE* splits into the directory /tmp/ and the pattern TRACE*, which
			// HntrFnameFilter uses to select entries of that directory.
			String dirName = tarName.substring(0, dirSepIndex + 1);
			String fPrefix = tarName.substring(dirSepIndex + 1);
			File[] files = new File(dirName)
					.listFiles(new HntrFnameFilter(fPrefix));

			// listFiles returns null when the directory does not exist or cannot be read.
			if (null == files) {
				return new HntrErrCode("HntrTrace.logFileClearByNum",
						HntrErrCode.cs_errPos[13], HntrErrCode.MID_LOG_FILE_CLEAR_BY_NUM,
						HntrErrCode.E_FILE_NOT_FOUND);
			}

			// 更新日時の新しい順に並べる
			List newerFirst = new LinkedList();

			// Insertion sort into a newest-first list: each file goes before the first listed file
			// that is older, or at the end, so equal times keep listing order. Example with times
			// 5, 9, 7: [5], then 9 goes before 5 giving [9,5], then 7 goes before 5 giving
			// [9,7,5].
			for (int i = 0; i < files.length; i++) {
				ListIterator sortedIt = newerFirst.listIterator();
				while (sortedIt.hasNext()) {
					File prev = (File) sortedIt.next();
					if (files[i].lastModified() > prev.lastModified()) {
						// Stepping back puts the cursor before the older file, so add inserts the
						// new file ahead of it.
						sortedIt.previous();
						break;
					}
				}
				sortedIt.add(files[i]);
			}
			
			boolean allDeleted = true;
			int fileCount = 0;
			for (Iterator it = newerFirst.iterator(); it.hasNext();) {
				File file = (File) it.next();
				// Only regular files count toward genNum, so a directory matching the pattern
				// neither uses up a kept slot nor gets deleted. Example: genNum 2 with four files
				// keeps the two newest and deletes the other two.
				if (file.isFile()) {
					fileCount++;
					if (fileCount > genNum) {
						// The AND keeps the loop going after a failed delete, so every surplus
						// file is tried and the result reports that at least one was left.
						allDeleted &= file.delete();
					}
				}
			}
			if (allDeleted) {
				return null;
			} else {
				return new HntrErrCode("HntrTrace.logFileClearByNum",
						HntrErrCode.cs_errPos[8],
						HntrErrCode.MID_LOG_FILE_CLEAR_BY_NUM,
						HntrErrCode.E_FILE_DELETE);
			}

		} catch (Throwable e) {
			// どっからどんな例外が出るかが分らないので
			// 想定外のエラーを拾ってから早期返却
			return new HntrErrCode("HntrTrace.logFileClearByNum", e.getMessage(),
					HntrErrCode.MID_LOG_FILE_CLEAR_BY_NUM, HntrErrCode.E_UNEXPECTED);
		}

	}

	/**
	 * トレースログをチェックします。
	 * 指定された期間以前に更新されたファイルを削除するメソッド
	 * ファイル名に指定できるワイルドカードはアスタリスク(*)だけです。
	 * @param tarName チェックするトレースファイルのファイル名。
	 * フルパスで指定しますが、ワイルドカード文字を利用しても構いません。
	 * @param alivePeriod 削除対象の保存期間(秒)
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	public HntrErrCode logFileClearByTime(String tarName, int alivePeriod) {

		try {
			if (tarName == null || alivePeriod < 0) {
				return new HntrErrCode("HntrTrace.logFileClearByTime",
						HntrErrCode.cs_errPos[1],
						HntrErrCode.MID_LOG_FILE_CLEAR_BY_TIME, HntrErrCode.E_INVALID_ARGS);
			}
			long current = System.currentTimeMillis();
			// Cutoff in milliseconds: with alivePeriod 3600 at time T it is T - 3,600,000, and
			// regular files last modified before it are deleted.
			long oldest = current - alivePeriod * 1000L;
			if (oldest > current) {
				return new HntrErrCode("HntrTrace.logFileClearByTime",
						HntrErrCode.cs_errPos[1],
						HntrErrCode.MID_LOG_FILE_CLEAR_BY_TIME, HntrErrCode.E_INVALID_ARGS);
			}
			// 区切り文字をプラットフォームに応じたものに変換する
			tarName = tarName.replace('/', File.separatorChar);
			File targetFile = new File(tarName);
			tarName = targetFile.getAbsolutePath();

			int dirSepIndex = tarName.lastIndexOf(File.separatorChar);
			if (dirSepIndex < 0) {
				return new HntrErrCode("HntrTrace.logFileClearByTime",
						HntrErrCode.cs_errPos[17],
						HntrErrCode.MID_LOG_FILE_CLEAR_BY_TIME,
						HntrErrCode.E_INVALID_PATH);
			}

			String dirName = tarName.substring(0, dirSepIndex + 1);
			String fPrefix = tarName.substring(dirSepIndex + 1);
			File[] files = new File(dirName)
					.listFiles(new HntrFnameFilter(fPrefix));

			if (null == files) {
				return new HntrErrCode("HntrTrace.logFileClearByTime",
						HntrErrCode.cs_errPos[13], HntrErrCode.MID_LOG_FILE_CLEAR_BY_TIME,
						HntrErrCode.E_FILE_NOT_FOUND);
			}

			boolean allDeleted = true;

			for (int i = 0; i < files.length; i++) {
				long modTime = files[i].lastModified();
				// lastModified returns 0 when the time cannot be read or the file has gone, so
				// such files are skipped instead of being treated as very old.
				if (files[i].isFile() && modTime != 0L && modTime < oldest) {
					allDeleted &= files[i].delete();
				}
			}
			if (allDeleted) {
				return null;
			} else {
				return new HntrErrCode("HntrTrace.logFileClearByTime",
						HntrErrCode.cs_errPos[8],
						HntrErrCode.MID_LOG_FILE_CLEAR_BY_TIME,
						HntrErrCode.E_FILE_DELETE);
			}

		} catch (Throwable e) {
			// どっからどんな例外が出るかが分らないので
			// 想定外のエラーを拾ってから早期返却
			return new HntrErrCode("HntrTrace.logFileClearByTime", e.getMessage(),
					HntrErrCode.MID_LOG_FILE_CLEAR_BY_TIME, HntrErrCode.E_UNEXPECTED);
		}

	}

	/**
	 * 実行中のトレースファイルを削除し、新規にトレースファイルを作成します。
	 * @param backupName 実行中のトレースファイルを退避したファイルのファイル名（フルパス）
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	public synchronized HntrErrCode traceBackup(String backupName) {

		// Generation 0 turns numbering off, so backupName is passed on unchanged.
		return traceBackup(backupName, 0);
	}

	/**
	 * 実行中のトレースファイルを削除し、新規にトレースファイルを作成します。(Backupの世代管理付き)
	 * Note: Java言語API専用です。
	 * @param backupName 実行中のトレースファイルを退避したファイルのファイル名（フルパス）
	 * この文字列に世代番号を付けた文字列をファイル名にしてバックアップします。
	 * 世代番号は、maxBackupGenerationの値が10以下のときは1から9桁。
	 * 11以上は、桁はmaxBackupGenerationの値によります。また「0」は付けられません。
	 * ただし既にバックアップされたファイル名と重複した場合などは世代番号が付けられない場合
	 * （backupNameそのまま）があります。
	 * @param maxBackupGeneration 残す最大世代数。0なら世代管理をしません。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	public synchronized HntrErrCode traceBackup(String backupName,
			int maxBackupGeneration) {

		if (!m_isInitialized) {
			return new HntrErrCode(HntrErrCode.cs_apiName[14],
					HntrErrCode.cs_errPos[11], HntrErrCode.MID_TRACE_BACKUP,
					HntrErrCode.E_ILLEGAL_CALL);
		} else if (backupName == null || maxBackupGeneration < 0) {
			return new HntrErrCode(HntrErrCode.cs_apiName[14],
					HntrErrCode.cs_errPos[1], HntrErrCode.MID_TRACE_BACKUP,
					HntrErrCode.E_INVALID_ARGS);
		}
		// Pending content is flushed before the backup so it reaches the file first; a flush
		// failure stops the backup.
		HntrErrCode flshError = flushBuffer();
		if (flshError != null) {
			flshError.addApiNameAndId(HntrErrCode.cs_apiName[14],
					HntrErrCode.MID_TRACE_BACKUP);
			return flshError;
		}
		HntrErrCode ec = null;
		try {
			if (maxBackupGeneration > 0) {
				// 更新日時の最も新しい世代の次の世代番号を付ける(最大世代数の次は1)
				int nextGen = 1;
				long latest = Long.MIN_VALUE;
				// Each existing generation file is checked; the newest by modification time
				// decides, ties go to the higher number because of >=, and the next number wraps
				// after the maximum. Example with maximum 3: if generation 2 is newest, nextGen is
				// 2 % 3 + 1 = 3; if generation 3 is newest, 3 % 3 + 1 = 1; with no file present
				// nextGen stays 1.
				for (int i = 1; i <= maxBackupGeneration; i++) {
					File file = new File(
							backupGenName(backupName, i, maxBackupGeneration));
					if (file.isFile() && file.lastModified() >= latest) {
						latest = file.lastModified();
						nextGen = i % maxBackupGeneration + 1;
					}
				}
				backupName = backupGenName(backupName, nextGen,
						maxBackupGeneration);
			}
			ec = m_traceFile.backup(backupName, 0);
		} catch (Throwable e) {
			// どっからどんな例外が出るかが分らないので
			// 想定外のエラーを拾ってから早期返却
			return new HntrErrCode(HntrErrCode.cs_apiName[14], e.getMessage(),
					HntrErrCode.MID_TRACE_BACKUP, HntrErrCode.E_UNEXPECTED);
		}

		if (ec != null) {
			ec.addApiNameAndId(HntrErrCode.cs_apiName[14],
					HntrErrCode.MID_TRACE_BACKUP);
		}
		return ec;

	}

	/**
	 * 世代番号を付けたバックアップファイル名を返します。
	 * 最大世代数が11以上のときは、その桁数まで0で埋めます。
	 */
	private String backupGenName(String backupName, int generation,
			int maxBackupGeneration) {
		// Width is the digit count of the maximum when it exceeds 10, otherwise that of the
		// generation itself, so small ranges get no padding. Example: maximum 12, generation 3
		// gives width 2 and the suffix 03; maximum 5, generation 3 gives width 1 and the suffix 3.
		int digits = Integer.toString(maxBackupGeneration > 10
				? maxBackupGeneration : generation).length();
		return m_format.addDecWithZero(generation,
				new StringBuffer(backupName), digits).toString();
	}

	/**
	 * ロギングライブラリで出力するトレースファイルのエンコードを指定します。
	 * メッセージデータやアプリケーション名を日本語等の
	 * 国際化文字列データで出力する場合に本APIを使用してください。
	 * @param encode トレースデータを出力するエンコード指定文字列。
	 * JDKで指定できるエンコード文字列から選択します。NULLの場合はプラットフォームの
	 * デフォルトエンコードで出力されます。
	 * @return 正常時 null
	 * 異常時 - 設定されたエンコードがサポート外の場合などはエラーコードを返します。
	 */
	public synchronized HntrErrCode setEncoding(String encode) {
		try {
			// A null name is allowed and falls through to be stored, making both this class and
			// the header generator use the platform default.
			if (encode == null) {
				// NULLの場合はプラットフォームのデフォルトエンコードを使用する

			} else if (!Charset.isSupported(encode)) {
				return new HntrErrCode("HntrTrace.setEncoding",
						"Unsupported Encoding.", HntrErrCode.MID_SET_ENCODING,
						HntrErrCode.E_UNSUPPORTED_ENCODING);
			}
			// Both this class and the header generator get the new name, so headers and message
			// lines are encoded alike.
			m_headerGenerator.setEncoding(m_encoding = encode);
			return null;
		} catch (IllegalCharsetNameException e) {
			return new HntrErrCode("HntrTrace.setEncoding",
					"Unsupported Encoding.", HntrErrCode.MID_SET_ENCODING,
					HntrErrCode.E_UNSUPPORTED_ENCODING);
		} catch (Throwable e) {
			// どっからどんな例外が出るかが分らないので
			// 想定外のエラーを拾ってから早期返却
			return new HntrErrCode("HntrTrace.setEncoding", e.getMessage(),
					HntrErrCode.MID_SET_ENCODING, HntrErrCode.E_UNEXPECTED);
		}
	}

	/**
	 * 設定されているエンコード指定文字列を取得します。
	 * @return エンコード指定文字列。未指定の場合はnull
	 */
	public String getEncoding() {
		return m_encoding;
	}

	/**
	 * ログファイル作成時のファイル属性を設定します。
	 * このAPIは未サポートです。
	 * @param accessMode ファイルアクセス属性指定
	 * @return 設定を行わず、常にエラーコードを返す。
	 */
	public HntrErrCode chFileAttr(int accessMode) {

		return new HntrErrCode(HntrErrCode.cs_apiName[37],
				HntrErrCode.cs_errPos[28], HntrErrCode.MID_CH_FILE_ATTR,
				HntrErrCode.E_NOT_IMPLEMENTED);
	}
	
	private long m_lockBlockTime = 10L;
	
	public long getLockBlockTime() {
		return m_lockBlockTime; 
	}
	
	public void setLockBlockTime(long block) {
		if (0l <= block) { m_lockBlockTime = block; }
		else           { m_lockBlockTime = 0l; }
	}
	
	public long getLockSleepTime() {
		// Sleep time and retry count are kept by the trace file itself, so these accessors forward
		// to it.
		return m_traceFile.getLockSleepTime(); 
	}
	
	public synchronized void setLockSleepTime(long sleepTime) {
		m_traceFile.setLockSleepTime(sleepTime);
	}
	
	public int getLockRetryTimes() {
		return m_traceFile.getLockRetryTimes(); 
	}
	
	public synchronized void setLockRetryTimes(int retry) {
		m_traceFile.setLockRetryTimes(retry);
	}

	/**
	 * ログ出力モードを設定します。
	 * @param mode ログスタイル
	 * @return 正常時 null - 異常時はエラーコード
	 */
	public synchronized HntrErrCode setMode(int mode) {
		// The trace file validates the mode; this layer only tags any error with its own name and
		// id.
		HntrErrCode ec = m_traceFile.setMode(mode);
		if (ec != null) {
			ec.addApiNameAndId("HntrTrace.setMode", HntrErrCode.MID_SET_MODE);
		}
		return ec;
	}
	
	/**
	 * 設定されているログ出力モードを取得します。
	 * @return ログ出力モード
	 */
	public int getMode() {
		return m_traceFile.getMode();
	}
	
	/**
	 * アプリケーション内に保持している未書き込み内容を
	 * ログファイルに書き込みます。
	 * @return 正常時 null - 異常時はエラーコード
	 */
	public HntrErrCode flushBuffer() {
		
		// Like the put methods, flushing is refused before startTrace succeeds.
		if (!m_isInitialized) {
			return new HntrErrCode("HntrTrace.flushBuffer",
					HntrErrCode.cs_errPos[11], HntrErrCode.MID_FLUSH_BUFFER,
					HntrErrCode.E_ILLEGAL_CALL);
		}
		
		try {
			m_traceFile.flush();
		} catch (Throwable e) {
			return new HntrErrCode("HntrTrace.flushBuffer", e.getMessage(),
					HntrErrCode.MID_FLUSH_BUFFER, HntrErrCode.E_UNEXPECTED);
		}

		return null;
	}
	
	private boolean isLevelOk(int msgLevel) {
		// The fields are copied once so both tests use the same pair of values. A message passes
		// when neither setting is TRACE_OFF and fileThreshold <= level <= logLevel; example:
		// logLevel 50 and fileThreshold 10 pass level 30 and drop 60 and 5.
		int logLevel = m_logLevel;
		int fileThreshold = m_fileThreshold;
		if (logLevel == Hntrlib.TRACE_OFF || fileThreshold == Hntrlib.TRACE_OFF ||
				logLevel < msgLevel || msgLevel < fileThreshold) {
			return false;
		}
		return true;
	}

	/**
	 * アプリケーション内にメッセージ出力。</br>
	 * 例外は投げず、異常停止もさせない。
	 */
	private synchronized HntrErrCode putMsg(String appName, String pos,
			String msgType, String msg) {
		
		try {
			// A null appName falls back to the name given to startTrace.
			if (appName == null) {
				appName = m_appName;
			}
			// Errors made here carry an empty API name and id 0; the public caller appends its
			// own.
			if (pos == null || msg == null) {
				return new HntrErrCode("", HntrErrCode.cs_errPos[1],
						0, HntrErrCode.E_INVALID_ARGS);
			}
			StringBuffer sb = new StringBuffer(100);
			// The number is printed before it is incremented, as four zero-padded digits, and
			// wraps from 9999 back to 0 so it always fits that width.
			m_format.addDecWithZero(m_msgCount, sb, 4).append(' ');
			if (++m_msgCount >= 10000) {
				m_msgCount = 0;
			}
			// After the date come five spaces, the application name in 16 columns, then the PID
			// and the current thread's hashCode as eight hex digits each.
			m_format.addDate(new Date(), sb).append("     ");
			m_format.adjustToLeft(appName, sb, 16).append(' ');
			m_format.addHexWithZero(
					Hntrlib.PID, sb, 8).append(' ');
			m_format.addHexWithZero(
					Thread.currentThread().hashCode(), sb, 8).append(' ');
			// Without a type the position takes 21 columns; with one it takes 16, a space and 4
			// for the type, so both layouts span 22 columns with their trailing spaces and the
			// message starts at the same column.
			if (msgType == null) {
				m_format.adjustToLeft(pos, sb, 21).append(' ');
			} else {
				m_format.adjustToLeft(pos, sb, 16).append(' ');
				m_format.adjustToLeft(msgType, sb, 4).append(' ');
			}
			// Prefix, body and line end are encoded separately so the 4095-byte cap applies to the
			// encoded body alone, never to the prefix.
			byte[] pre = encodeToBytes(new String(sb));
			byte[] body = encodeToBytes(msg);
			byte[] rc = encodeToBytes("\r\n");
			byte[] bytes;
			// Example: a 5000-byte body is cut to 4095 bytes, giving an array of pre.length + 4095
			// + rc.length bytes.
			if (body.length > 4095) {
				bytes = new byte[pre.length + 4095 + rc.length];
				System.arraycopy(pre, 0, bytes, 0, pre.length);
				System.arraycopy(body, 0, bytes, pre.length, 4095);
				System.arraycopy(rc, 0, bytes,
						pre.length + 4095, rc.length);
			} else {
				bytes = new byte[pre.length + body.length + rc.length];
				System.arraycopy(pre, 0, bytes, 0, pre.length);
				System.arraycopy(body, 0, bytes, pre.length, body.length);
				System.arraycopy(rc, 0, bytes,
						pre.length + body.length, rc.length);
			}
			// The whole line reaches the trace file in a single write call, whose error code is
			// returned as is.
			return m_traceFile.write(bytes);

		} catch (Throwable e) {

			// どっからどんな例外が出るかが分らないので、
			// 妙な例外投げるより他の人のプログラムを動くようにしておく。
			return new HntrErrCode("", e.getMessage(),
					0, HntrErrCode.E_UNEXPECTED);
		}
	}
	
	private synchronized byte[] encodeToBytes(String source) {
		if (m_encoding == null) {
			return source.getBytes();
		} else {
			try {
				// If encoding fails the charset is cleared for this class only, so this and later
				// messages use the platform default while the header generator keeps its own
				// setting.
				return source.getBytes(m_encoding);
			} catch (UnsupportedEncodingException e) {
				//通常は発生しない例外だが発生しても落ちないようにする
				m_encoding = null;
				return source.getBytes();
			}
		}
	}

}
