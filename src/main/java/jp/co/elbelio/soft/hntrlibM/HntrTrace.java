package jp.co.elbelio.soft.hntrlibM;

/**
 * トレース制御を行うクラスです。
 *
 */
public interface HntrTrace {

	/**
	 * 出力ログレベルを設定します。
	 * <P>-1以上1000以下の値のみ設定され、それ以外の値は無視されます。
	 * @param level 出力ログレベル
	 * @return 以前の設定値
	 */
	int setLogLevel(int level);

	/**
	 * 現在の出力ログレベルを取得します。
	 * @return 出力ログレベル
	 */
	int getLogLevel();

	/**
	 * ファイルに出力する最小のレベルを設定します。
	 * <P>-1以上1000以下の値のみ設定され、それ以外の値は無視されます。
	 * @param threshold 出力ログレベル
	 * @return 以前の設定値
	 */
	int setFileThreshold(int threshold);

	/**
	 * 使いません
	 * @param threshold 使いません
	 * @return -1
	 */
	int setShmThreshold(int threshold);

	/**
	 * アプリケーションの稼動開始を通知します。
	 * アプリケーション稼働中に1回のみ呼び出す可能性有り
	 * @param applName アプリケーション名 (APID) [ "ACTEST01"  ]
	 * @param baseName 出力するファイルのベースとなるファイル名 [ /tmp/TRACE ]
	 * @param fileNum 出力するファイル数 1 から64まで。
	 * @param fileSize 出力するファイルサイズ(Byte) 4K(Byte)から16M(Byte)まで。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	HntrErrCode startTrace(String applName, String baseName,
			int fileNum, int fileSize);

	/**
	 * アプリケーションの稼動開始を通知します。
	 * アプリケーション稼働中に1回のみ呼び出す可能性があります。
	 * @param applName アプリケーション名 (APID) [ "ACTEST01"  ]
	 * @param baseName 出力するファイルのベースとなるファイル名 [ /tmp/TRACE ]
	 * @param fileNum 出力するファイル数 1 から64まで。
	 * @param fileSize 出力するファイルサイズ(Byte) 4K(Byte)から16M(Byte)まで。
	 * @param mode 出力するログスタイルのモード(TS_APPEND あるいは TS_OVERWRITE)
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	HntrErrCode startTrace(String applName, String baseName,
			int fileNum, int fileSize, int mode);

	/**
	 * アプリケーションの稼動開始を通知します。
	 * アプリケーション稼動中に1回のみ呼び出す可能性があります。
	 * Note: Java言語API専用です。
	 * @param applName アプリケーション名 (APID) [ "ACTEST01"  ]
	 * @param baseName 出力するファイルのベースとなるファイル名 [ /tmp/TRACE ]
	 * @param fileNum 出力するファイル数 1 から64まで。
	 * @param fileSize 出力するファイルサイズ(Byte) 4K(Byte)から16M(Byte)まで。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	HntrErrCode startTrace2(String applName, String baseName,
			int fileNum, int fileSize);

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
	HntrErrCode startTrace2(String applName, String baseName,
			int fileNum, int fileSize, int mode);

	/**
	 * アプリケーションの稼動終了を通知します。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	HntrErrCode endTrace();

	/**
	 * 指定されたログレベルが出力可能な場合にログを出力するメソッド
	 * @param level ログの出力レベル
	 * @param pos メッセージを出力した位置(ソース名、関数名、行番号など)
	 * @param msg メッセージの内容 4095バイトを超える部分は切り捨てられます。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	HntrErrCode putWithId(int level, String pos, String msg);

	/**
	 * 指定されたログレベルが出力可能な場合にログを出力するメソッド
	 * Note: Java言語API専用です。
	 * @param level ログの出力レベル
	 * @param pos メッセージを出力した位置(ソース名、関数名、行番号など)
	 * @param msg メッセージの内容 4095バイトを超える部分は切り捨てられます。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	HntrErrCode putWithIdMb(int level, String pos, String msg);

	/**
	 * APIを組み込んだソースファイルとは異なるアプリケーション名でメッセージを出力します。
	 * @param level ログの出力レベル
	 * @param appName 出力するアプリケーション名
	 * @param pos 出力するメッセージを出力した位置(ソース名、関数名、行番号など)
	 * @param msg 出力するメッセージの内容 4095バイトを超える部分は切り捨てられます。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	HntrErrCode putWithIdEx(
			int level, String appName, String pos, String msg);

	/**
	 * APIを組み込んだソースファイルとは異なるアプリケーション名でメッセージを出力します。
	 * Note: Java言語API専用です。
	 * @param level ログの出力レベル
	 * @param appName 出力するアプリケーション名
	 * @param pos 出力するメッセージを出力した位置(ソース名、関数名、行番号など)
	 * @param msg 出力するメッセージの内容 4095バイトを超える部分は切り捨てられます。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	HntrErrCode putWithIdExMb(
			int level, String appName, String pos, String msg);

	/**
	 * APIを組み込んだソースファイルとは異なるアプリケーション名とメッセージ種別でメッセージを出力します。
	 * @param level ログの出力レベル
	 * @param appName 出力するアプリケーション名
	 * @param pos 出力するメッセージを出力した位置(ソース名、関数名、行番号など)
	 * @param msgType 出力するメッセージ種別ID 先頭の４バイトだけ利用
	 * @param msg 出力するメッセージの内容 4095バイトを超える部分は切り捨てられます。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	HntrErrCode putWithMsgType(
			int level, String appName, String pos,
			String msgType, String msg);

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
	HntrErrCode putWithMsgTypeMb(
			int level, String appName, String pos,
			String msgType, String msg);

	/**
	 * ログファイルをバックアップ世代数だけ残して、
	 * それ以前のファイルを削除するメソッド
	 * @param tarName チェックするトレースファイルのファイル名。
	 *                フルパスで指定しますが、ワイルドカード文字を利用しても構いません。
	 * @param genNum バックアップ世代数。 新しい順にこの数までのファイルは削除されません。
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	HntrErrCode logFileClearByNum(String tarName, int genNum);

	/**
	 * ログファイルをチェックします。
	 * 指定された時間以前に更新されたファイルを削除するメソッド
	 * ファイル名に指定できるワイルドカードはアスタリスク(*)だけです。
	 * @param tarName チェックするトレースファイルのファイル名。
	 *                フルパスで指定しますが、ワイルドカード文字を利用しても構いません。
	 * @param alivePeriod 削除対象の保存期間(秒)
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	HntrErrCode logFileClearByTime(String tarName, int alivePeriod);

	/**
	 * 実行中のトレースファイルを削除し、新規にトレースファイルを作成します。
	 * @param backupName 実行中のトレースファイルを退避したファイルのファイル名（フルパス）
	 * @return 正常時 nullを返します。 - 異常時はエラーコードを返します。
	 */
	HntrErrCode traceBackup(String backupName);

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
	HntrErrCode traceBackup(String backupName, int maxBackupGeneration);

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
	HntrErrCode setEncoding(String encode);

	/**
	 * 設定されているエンコード指定文字列を取得します。
	 * @return エンコード指定文字列。未指定の場合はnull
	 */
	String getEncoding();

	/**
	 * ログファイル作成時のファイル属性を設定します。
	 * Note: このAPIは未サポートです。
	 * @param accessMode ファイルアクセス属性指定
	 * @return 設定を行わず、常にエラーコードを返す。
	 */
	HntrErrCode chFileAttr(int accessMode);

	/**
	 * ファイルロックを取得するためのブロック時間を取得する。
	 * @return ロック取得のためのブロック時間
	 */
	long getLockBlockTime();

	/**
	 * ファイルロックを取得するためのブロック時間を設定する。
	 * 負の値を指定した場合は0が設定される。
	 * @param milSec ロック取得のためのブロック時間
	 */
	void setLockBlockTime(long milSec);

	/**
	 * write時におけるトレースファイルのロック取得リトライ時間を取得する。
	 * @return millisecond
	 */
	long getLockSleepTime();

	/**
	 * write時におけるトレースファイルのロック取得リトライ時間を設定する。
	 * ロック取得をリトライする時間間隔をミリセカンド単位（１秒＝１０００）で指定する
	 * @param milSec リトライ時間間隔
	 */
	void setLockSleepTime(long milSec);

	/**
	 * write時におけるトレースファイルのロック取得リトライ回数を取得する
	 * @return 最大リトライ回数
	 */
	int getLockRetryTimes();

	/**
	 * write時におけるトレースファイルのロック取得リトライ回数を設定する。
	 * ファイルロック取得に失敗した時にリトライする回数。
	 * @param times 最大リトライ回数
	 */
	void setLockRetryTimes(int times);
	
	/**
	 * ログ出力モードを設定します。
	 * @param mode ログスタイル
	 * @return 正常時 null - 異常時はエラーコード
	 */
	HntrErrCode setMode(int mode);
	
	/**
	 * 設定されているログ出力モードを取得します。
	 * @return ログ出力モード
	 */
	int getMode();
	
	/**
	 * アプリケーション内に保持している未書き込み内容を
	 * ログファイルに書き込みます。
	 * @return 正常時 null - 異常時はエラーコード
	 */
	HntrErrCode flushBuffer();
}
