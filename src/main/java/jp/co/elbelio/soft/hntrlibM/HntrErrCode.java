/*
 * Holds the error state of one trace-library call: a Java E_* code, texts naming the failing API
 * and the error position, the raw JNI result split into an API number and a JNI error code, and an
 * errno value. The static tables translate JNI results. cs_errPos gives a message for each JNI_E_*
 * code from 0 to 30, and ci_convert_ctoj_errcode maps the same index to an E_* code, so both must
 * keep the JNI_E_* order. The MID_* and JNI_MID_* constants number the Java-side and native-side
 * methods; the named cs_apiName entries sit at the matching JNI_MID_* numbers, such as 9 for
 * putWithId. An object is filled either from a packed JNI result through setPosAndCode or
 * errorAfterJNI, or directly from an E_* code and a cs_errPos index through errorBeforeJNI.
 */
package jp.co.elbelio.soft.hntrlibM;

/**
 * <クラス名>
 *   HntrErrCode
 * --------------------
 *   トレースライブラリのエラー情報
 *   static final String[] cs_errPos 静的配列
 *   static final String[] cs_apiName 静的配列
 * --------------------
 */

public class HntrErrCode {

	/**
	 * <エラー位置>
	 *
	 */
	public static final String[] cs_errPos = {
		/* 0 */ "There is no error",
		/* 1 */ "Invalid arguments",
		/* 2 */ "Failed at creating trace-file",
		/* 3 */ "Failed at closing trace-file",
		/* 4 */ "Failed at writing trace-file",
		/* 5 */ "Failed at reading trace-file",
		/* 6 */ "Failed at openning mmap file",
		/* 7 */ "Failed at mapping file to memory",
		/* 8 */ "Failed at deleting trace-file",
		/* 9 */ "Failed at allocating memory(new)",
		/*10 */ "Failed at freeing memory",
		/*11 */ "Need initialization or repeatation to call initialize.",
		/*12 */ "FileBufferFlush is failed",
		/*13 */ "Can't find specified files.",
		/*14 */ "Seek error of trace-file",
		/*15 */ "Failed at getting shared memory",
		/*16 */ "Failed at Initialization",
		/*17 */ "Given path is invalid.",
		/*18 */ "Unexpected error is occuerred.",
		/*19 */ "Regular expression is invalid",
		/*20 */ "Failed at checking file by using stat.",
		/*21 */ "Failed at making directory.",
		/*22 */ "Failed at interprocess locking.",
		/*23 */ "Failed at unmapping trace-file.",
		/*24 */ "Failed at accessing registory.",
		/*25 */ "Failed at creating security attributes.",
		/*26 */ "Invalid memory-mapped-file.",
		/*27 */ "Failed at changing trace-file mode.",
		/*28 */ "This method is not implemented.",
		/*29 */ "Invalid management file.",
		/*30 */ "Failed to initialize a lock object."
	};

	/**
	 * <APIの名前>
	 *
	 */
	public static final String[] cs_apiName = {
		/* 0 */ "no method name",
		/* 1 */ "HntrTrace.getLastError",
		/* 2 */ "HntrTrace.setLogLevel",
		/* 3 */ "HntrTrace.getLogLevel",
		/* 4 */ "HntrTrace.setFileThreshold",
		/* 5 */ "HntrTrace.setShmThreshold",
		/* 6 */ "HntrTrace.startTrace",
		/* 7 */ "HntrTrace.endTrace",
		/* 8 */ "no method name",
		/* 9 */ "HntrTrace.putWithId",
		/*10 */ "no method name",
		/*11 */ "no method name",
		/*12 */ "HntrTrace.logFileClear",
		/*13 */ "no method name",
		/*14 */ "HntrTrace.traceBackup",
		/*15 */ "no method name",
		/*16 */ "no method name",
		/*17 */ "no method name",
		/*18 */ "no method name",
		/*19 */ "no method name",
		/*20 */ "no method name",
		/*21 */ "no method name",
		/*22 */ "no method name",
		/*23 */ "no method name",
		/*24 */ "no method name",
		/*25 */ "no method name",
		/*26 */ "no method name",
		/*27 */ "no method name",
		/*28 */ "no method name",
		/*29 */ "no method name",
		/*30 */ "no method name",
		/*31 */ "no method name",
		/*32 */ "no method name",
		/*33 */ "no method name",
		/*34 */ "no method name",
		/*35 */ "HntrTrace.putWithIdEx",
		/*36 */ "HntrTrace.putWithMsgType",
		/*37 */ "HntrTrace.chFileAttr",
		/*38 */ "no method name"
	};

	/*
     * <メソッドID構造体(Java用)>
	 *
	 * このメソッドIDはJavaのI/F関数用
	 *
	 */
	public static final int
	MID_SET_LOG_LEVEL		=  1,
	MID_GET_LOG_LEVEL		=  2,
	MID_SET_FILE_THRESHOLD	=  3,
	MID_SET_SHM_THRESHOLD	=  4,
	MID_START_TRACE			=  5,
	MID_END_TRACE			=  6,
	MID_PUT_WITH_ID			=  7,
	MID_PUT_WITH_ID_MB		=  8,
	MID_PUT_WITH_ID_EX		=  9,
	MID_PUT_WITH_ID_EX_MB	=  10,

	MID_PUT_WITH_MSG_TYPE	= 11,
	MID_PUT_WITH_MSG_TYPE_MB= 12,

	MID_LOG_FILE_CLEAR_BY_NUM	= 13,
	MID_LOG_FILE_CLEAR_BY_TIME	= 14,
	MID_TRACE_BACKUP		= 15,
	MID_SET_ENCODING		= 16,
	MID_GET_ENCODING		= 17,
	MID_CH_FILE_ATTR		= 18,
	MID_SET_MODE			= 19,
	MID_GET_MODE			= 20,
	MID_SET_LOCK_RETRY_TIMES = 21,
	MID_GET_LOCK_RETRY_TIMES = 22,
	MID_SET_LOCK_SLEEP_TIME = 23,
	MID_GET_LOCK_SLEEP_TIME = 24,
	MID_FLUSH_BUFFER        = 25,
	MID_SET_LOCK_BLOCK_TIME = 26,
	MID_GET_LOCK_BLOCK_TIME = 27,
	MID_START_TRACE2        = 28;

	/**
     * <メソッドID構造体(JNI用)>
	 *
	 * このメソッドIDはJNIのexport関数用
	 *
	 */
	public static final int
	JNI_MID_NO_CALL              	 = 0, //呼び出さない

	JNI_MID_GET_LAST_ERROR           =  1,
	JNI_MID_SET_LOG_LEVEL            =  2,
	JNI_MID_GET_LOG_LEVEL            =  3,
	JNI_MID_SET_FILE_THRESHOLD       =  4,
	JNI_MID_SET_SHM_THRESHOLD        =  5,
	JNI_MID_INITIALIZE               =  6,
	JNI_MID_FINALIZE                 =  7,
	JNI_MID_PUT_LINE                 =  8,
	JNI_MID_PUT_WITH_ID              =  9,
	JNI_MID_PUT_WITH_ID_EX           = 10,

	JNI_MID_FILE_BUF_FLUSH           = 11,
	JNI_MID_CLEAR_LOG_FILE           = 12,
	JNI_MID_PUT_TO_SHM               = 13,
	JNI_MID_TRACE_BACKUP             = 14,
	JNI_MID_SET_INST_LOG_LEVEL       = 15,

	JNI_MID_GET_INST_LOG_LEVEL       = 16,
	JNI_MID_SET_INST_FILE_THRESHOLD  = 17,
	JNI_MID_SET_INST_SHM_THRESHOLD   = 18,
	JNI_MID_CREATE_INSTANCE          = 19,
	JNI_MID_DELETE_INSTANCE          = 20,

	JNI_MID_PUT_INST_LINE            = 21,
	JNI_MID_PUT_INST_WITH_ID         = 22,
	JNI_MID_PUT_INST_WITH_ID_EX      = 23,
	JNI_MID_INST_FILE_BUF_FLUSH      = 24,
	JNI_MID_TRACE_BACKUP_INST        = 25,

	JNI_MID_PUT_WITH_MSG_TYPE        = 32,
	JNI_MID_PUT_INST_WITH_MSG_TYPE	 = 33,
	JNI_MID_END_LIBRARY				 = 34,
	JNI_MID_PUT_WID_TID_EX  		= 35,
	JNI_MID_PUT_WMT_TID  			= 36,
	JNI_MID_CH_FILE_ATTR			= 37,
	JNI_MID_CH_INST_FILE_ATTR		= 38,
	JNI_MID_INITIALIZEM				= 39,
	JNI_MID_CREATE_INSTANCEM		= 40,
	// Lock関連
	JNI_MID_GET_LOCK_WAITTIME				   = 41,
	JNI_MID_SET_LOCK_WAITTIME				   = 42,
	JNI_MID_GET_LOCK_RETRYTIMES 			   = 43,
	JNI_MID_SET_LOCK_RETRYTIMES 			   = 44,
	JNI_MID_GET_INST_LOCK_WAITTIME				= 45,
	JNI_MID_SET_INST_LOCK_WAITTIME				= 46,
	JNI_MID_GET_INST_LOCK_RETRYTIMES			= 47,
	JNI_MID_SET_INST_LOCK_RETRYTIMES			= 48,
	JNI_MID_TRACE_BACKUPM				= 49,
	JNI_MID_TRACE_BACKUPM_INST          = 50;

	/**
	 * <Javaのエラーコード>
	 */
	public static final int
	 E_INVALID_ARGS            = 1,

	 E_FILE_OPEN               = 2,
	 E_FILE_CLOSE              = 3,
	 E_FILE_WRITE              = 4,
	 E_FILE_READ               = 5,
	 E_FILE_MAP_TO_MEMORY      = 6,
	 E_FILE_DELETE             = 7,
	 E_UNEXPECTED			   = 8,
	 E_ILLEGAL_CALL            = 9,
	 E_BUFFER_FLUSH            = 10,
	 E_FILE_NOT_FOUND          = 11,
	 E_FILE_SEEK               = 12,
	 E_INVALID_PATH            = 13,
	 E_GET_FILE_INFO           = 14,
	 E_MAKE_DIR                = 15,
	 E_INTER_PROCESS_LOCK      = 16,
	 E_FILE_UNMAP              = 17,
	 E_REGISTRY_ACCESS         = 18,
	 E_BROKEN_IPC_INFO		   = 19,
	 E_FILE_ATTR_CHANGE        = 20,
	 E_NOT_IMPLEMENTED         = 21,

	 E_LOAD_JNI_LIBRARIES      = 22,
	 E_UNSUPPORTED_ENCODING    = 23;

	/**
	 * <JNIライブラリのエラーコード>
	 */
	public static final int
			JNI_E_NONE             =   0,//エラー無し
			JNI_E_ARGUMENT         =   1,//引数不正
			JNI_E_OPEN             =   2,//ファイルオープン失敗
			JNI_E_CLOSE            =   3,//ファイルクローズ失敗
			JNI_E_WRITE            =   4,//ファイル書き込み失敗
			JNI_E_READ             =   5,//ファイル読み込み失敗
			JNI_E_OPENMAP          =   6,//ファイルマッピングオープン失敗
			JNI_E_MAPVIEW          =   7,//ファイルマッピング失敗
			JNI_E_UNLINK           =   8,//ファイル削除失敗
			JNI_E_NEW              =   9,//メモリ確保失敗
			JNI_E_FREE             =  10,//メモリ解放失敗
			JNI_E_CALL             =  11,//呼び出し順序不正
			JNI_E_FLUSH            =  12,//トレース出力失敗
			JNI_E_FIND             =  13,//ファイル検索失敗
			JNI_E_SEEK             =  14,//ファイルシーク失敗
			JNI_E_GETSHM           =  15,//共有メモリ取得失敗
			JNI_E_INIT             =  16,//初期化失敗
			JNI_E_PATH             =  17,//パス不正
			JNI_E_EXCEPT           =  18,//例外発生
			JNI_E_REGEXP           =  19,//正規表現不正
			JNI_E_STAT             =  20,//ファイル情報取得失敗
			JNI_E_MKDIR            =  21,//ディレクトリ作成失敗
			JNI_E_LOCKF            =  22,//ファイルロック失敗
			JNI_E_UNMAP            =  23,//ファイルアンマッピング失敗
		    JNI_E_OPENREG	       =  24,//レジストリ取得失敗
			JNI_E_SECURITY         =  25,//セキュリティオブジェクト生成失敗
			JNI_E_INVALIDMMAP      =  26,//MMAPFILE破損
			JNI_E_CHMOD            =  27,//ファイルパーミッション変更失敗
		    JNI_E_NOT_IMPLEMENTED  =  28,//未実装
			JNI_E_INVALID_MANAGEMENT_FILE = 29,//無効な管理ファイル
			JNI_E_LOCK_INIT            = 30,    //ロックオブジェクト初期化失敗
			JNI_E_GET_LAST_ERROR       = -1; //最終エラーを取得


	/**
	 * JNIライブラリのエラーコードから、Javaのエラーコードへの変換テーブル
	 */
	public static final int ci_convert_ctoj_errcode[] = {
			 0                        // JNI_E_NONE
			,E_INVALID_ARGS           // JNI_E_ARGUMENT
			,E_FILE_OPEN              // JNI_E_OPEN
			,E_FILE_CLOSE             // JNI_E_CLOSE
			,E_FILE_WRITE             // JNI_E_WRITE
			,E_FILE_READ              // JNI_E_READ
			,E_FILE_MAP_TO_MEMORY     // JNI_E_OPENMAP
			,E_FILE_MAP_TO_MEMORY     // JNI_E_MAPVIEW
			,E_FILE_DELETE            // JNI_E_UNLINK
			,E_UNEXPECTED  			  // JNI_E_NEW
			,E_UNEXPECTED  			  // JNI_E_FREE
			,E_ILLEGAL_CALL           // JNI_E_CALL
			,E_BUFFER_FLUSH           // JNI_E_FLUSH
			,E_FILE_NOT_FOUND         // JNI_E_FIND
			,E_FILE_SEEK              // JNI_E_SEEK
			,E_UNEXPECTED             // JNI_E_GETSHM
			,E_UNEXPECTED             // JNI_E_INIT
			,E_INVALID_PATH           // JNI_E_PATH
			,E_UNEXPECTED   		  // JNI_E_EXCEPT
			,E_UNEXPECTED   		  // JNI_E_REGEXP
			,E_GET_FILE_INFO          // JNI_E_STAT
			,E_MAKE_DIR               // JNI_E_MKDIR
			,E_INTER_PROCESS_LOCK     // JNI_E_LOCKF
			,E_FILE_UNMAP             // JNI_E_UNMAP
			,E_REGISTRY_ACCESS        // JNI_E_OPENREG
			,E_UNEXPECTED             // JNI_E_SECURITY
			,E_BROKEN_IPC_INFO		  // JNI_E_INVALIDMMAP
			,E_FILE_ATTR_CHANGE       // JNI_E_CHMOD
			,E_NOT_IMPLEMENTED        // JNI_E_NOT_IMPLEMENTED
			,E_BROKEN_IPC_INFO        // JNI_E_INVALID_MANAGEMENT_FILE
			,E_UNEXPECTED			  // JNI_E_LOCK_INIT

	};

	/**
	 * <メソッド名>
	 *
	 * setErrPosInfoByIndex
	 *   インデックスからエラーの位置を設定
	 *
	 */

	void setErrPosInfoByIndex(int i_index)
	{
		// Indexes cs_errPos directly, so an index outside 0 to 30 throws
		// ArrayIndexOutOfBoundsException. Only the position text changes; no code field is
		// touched.
		m_errPosition = cs_errPos[i_index];
	}


	/*
	 * <メンバー変数>
	 *
	 */
	protected int     m_errPos;
	/**
	 * m_errPos holds the raw packed JNI result, and m_errCode holds the E_* code derived from it
	 * or set directly, where 0 means no error.
	 */
	protected int     m_errCode;
	protected String  m_errAPIName;
	protected String  m_errPosition;
	protected int     m_errApiId;
	/**
	 * These are the upper 8 bits and the lower 24 bits of m_errPos, filled in only by
	 * convertCodeToString.
	 */
	protected int     m_errJniApiId;
	protected int     m_errJniCode;
	/**
	 * The errno passed in with the JNI result; it is forced to 0 for the -1 exception result.
	 */
	protected int     m_errno;




	/**
	 * <メソッド名>
	 *
	 * HntrErrCode コンストラクタ
	 *
	 */
	public HntrErrCode()
	{
		// The defaults describe success: every number is 0 and the position text is cs_errPos[0].
		m_errPos      = 0;	//正常
		m_errCode     = 0;      // E_NONE
		m_errAPIName  = "no error method";
		m_errPosition = cs_errPos[0];
		m_errApiId    = 0; //"no method name"
		m_errJniApiId = 0; //"no method name"
		m_errJniCode  = 0; //正常
		m_errno       = 0; //正常
	}

	/**
	 * <メソッド名>
	 *
	 * HntrErrCode コンストラクタ
	 *
	 */
	public HntrErrCode(int i_errPos,   int i_errno)
	{
		this();
		// Decodes the packed result straight away, replacing the default codes and position text,
		// while m_errAPIName stays "no error method".
		setPosAndCode(i_errPos,i_errno);
	}

	/**
	 * <メソッド名>
	 *
	 * HntrErrCode コンストラクタ
	 *
	 */
	public HntrErrCode(String  i_errAPIName, String  i_errPosition)
	{
		this();
		setApiNameAndPos(i_errAPIName,i_errPosition);
	}

	/**
	 * <メソッド名>
	 *
	 * HntrErrCode コンストラクタ
	 *
	 */
	HntrErrCode(String  i_errAPIName, String  i_errPosition,int i_errApiId,int i_errCode)
	{
		// Sets the names first and then the API id and Java code. No JNI decoding happens, so the
		// JNI fields stay 0.
		this();
		setApiNameAndPos(i_errAPIName,i_errPosition);
		setApiIdAndCode(i_errApiId,i_errCode);
	}


	//エラーコードをセットする。
	// i_errPos  ;JNIからの戻り値
	// i_errno   ;JNIが返すerrno値 (getJniErrno()参照)
	public void setPosAndCode(int i_errPos,  int i_errno)
	{
		m_errPos = i_errPos;
		m_errno  = i_errno;
		// Must come after both assignments, because the decoder reads m_errPos and, for the -1
		// result, overwrites m_errno.
		convertCodeToString();
	}


	/**
	 * <メソッド名>
	 *
	 * setApiNameAndPos
	 *
	 */
	public void setApiNameAndPos(String i_errAPIName, String i_errPosition)
	{
		// Overwrites the position text, including any text set earlier by convertCodeToString.
		m_errAPIName = i_errAPIName ;
		m_errPosition = i_errPosition ;
	}

	/**
	 * <メソッド名>
	 *
	 * setApiIdAndCode
	 *
	 */
	void setApiIdAndCode(int i_errApiId, int i_errCode)
	{
		m_errApiId = i_errApiId ;
		m_errCode = i_errCode ;
	}

	/**
	 * <メソッド名>
	 *
	 * addApiName
	 *   APIの名前の記録
	 *
	 */
	public void addApiName(String i_errAPIName)
	{
		// Replaces the stored name; any earlier name is not kept.
		m_errAPIName = i_errAPIName ;
	}

	// APIの名前とIDの記録
	void addApiNameAndId(String i_errAPIName,int i_errApiId)
	{
		// Changes only the name and the method id, leaving every code untouched.
		m_errAPIName = i_errAPIName ;
		m_errApiId = i_errApiId ;
	}


	/**
	 * <メソッド名>
	 *
	 * HNTRのAPI関数名の返却
	 *
	 */
	public String getApiName()                       {
		return( m_errAPIName ); }

	/**
	 * <メソッド名>
	 *
	 * エラーの位置情報の返却
	 *
	 */
	public String getErrPosInfo()                    {
		return( m_errPosition ); }

	/**
	 * <メソッド名>
	 *
	 * 位置のID番号の返却
	 *
	 */
	public int getMethodId()                    {
		// Set only through setApiIdAndCode or addApiNameAndId, and 0 otherwise.
		return( m_errApiId ); }

	/**
	 * <メソッド名>
	 *
	 * エラーのコードの返却
	 *
	 */
	public int getErrorCode()                    {
		return( m_errCode ); }

	/**
	 * <メソッド名>
	 *
	 * JNI呼び出しのAPI番号
	 *
	 */
	public int getJniApiId()                    {
		// Meaningful only after convertCodeToString; it is 0 for the -1 result and for objects not
		// built from a JNI result.
		return( m_errJniApiId ); }
	/**
	 * <メソッド名>
	 *
	 * JNI呼び出しのエラー取得
	 *
	 */
	public int getJniErrCode() {
		return( m_errJniCode ); }
	/**
	 * <メソッド名>
	 *
	 * JNIのerrno取得
	 *
	 */
	public int getJniErrno()   {
		return( m_errno ); }

	// JNIからの戻り値(上位8ビット:JNI API番号、下位24ビット:JNIエラーコード)を
	// エラー位置文字列とJavaのエラーコードに変換する。
	protected void convertCodeToString()
	{
		// -1 is a sentinel for an exception rather than a packed value. It maps to E_UNEXPECTED
		// with JNI code -1 and no API number.
		if (m_errPos == -1) {//例外用
			m_errPosition = "Unexpected error is occurred.";
			m_errJniApiId = 0;//no method name
			m_errCode     = E_UNEXPECTED;
			m_errJniCode  = -1;
			m_errno       = 0;
		} else {
			// For example, 0x09000004 gives API number 9 (JNI_MID_PUT_WITH_ID) and JNI code 4,
			// which the tables turn into "Failed at writing trace-file" and E_FILE_WRITE. The &
			// 0xFF keeps the API number in 0 to 255 even when the top bit makes m_errPos negative.
			m_errJniApiId = (m_errPos >> 24) & 0xFF;
			m_errJniCode  = (m_errPos & 0xFFFFFF);

			// Codes from 31 up have no table entry and fall back to E_UNEXPECTED. The bound comes
			// from cs_errPos.length, so ci_convert_ctoj_errcode must be at least that long.
			if (m_errJniCode < 0 || m_errJniCode >= cs_errPos.length) {
				m_errPosition = "Unexpected error is occurred.";
				m_errCode     = E_UNEXPECTED;
			} else {
				m_errPosition = cs_errPos[m_errJniCode];
				// Several JNI codes share one Java code; for example, JNI_E_OPENMAP and
				// JNI_E_MAPVIEW both become E_FILE_MAP_TO_MEMORY.
				m_errCode     = ci_convert_ctoj_errcode[m_errJniCode];
			}
		}
	}

	// JNI呼び出し前のエラーを設定する。
	static HntrErrCode errorBeforeJNI(int i_errCode, int position){

		// Used for failures found before the native call, so m_errPos, the JNI fields and errno
		// stay 0.
		HntrErrCode errc = new HntrErrCode();
		//errc.m_errCodeをセット
		errc.m_errCode     = i_errCode;
		// The two arguments use different numberings: i_errCode is an E_* code and position is a
		// cs_errPos index, for example 1 for "Invalid arguments". A position out of range throws.
		errc.m_errPosition = cs_errPos[position];

		return errc;
	}

	// JNIのエラーセット時用（戻りコード有り）
	static HntrErrCode errorAfterJNI(int position, int errno){

		// Here position is a packed JNI result, not a cs_errPos index as in errorBeforeJNI, and
		// setPosAndCode decodes it into the API number, JNI code, message and E_* code.
		HntrErrCode errc = new HntrErrCode();
		//errc.m_errCodeをセット
		errc.setPosAndCode(position, errno);
		return errc;
	}


}
