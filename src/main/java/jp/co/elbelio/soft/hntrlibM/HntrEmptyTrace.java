/*
 * Implements HntrTrace as a no-op: no method writes output or keeps state, so this object can be
 * passed wherever an HntrTrace is needed without producing a trace. Methods that return
 * HntrErrCode return null. The level and threshold setters and getLogLevel return -1. The lock and
 * mode getters return fixed constants, and the setters for lock timing return without doing
 * anything.
 */
package jp.co.elbelio.soft.hntrlibM;

/**
 * HntrEmptyTrace
 *
 *   何も出力しない HntrTrace の実装。
 *   各メソッドは処理を行わず、既定値または null を返す。
 */

public class HntrEmptyTrace implements HntrTrace {
    /**
     * <T_M_SET_LOG_LEVEL>
     */
    public synchronized int setLogLevel(int i_logLevel) {
	    // Returns -1 whatever level is passed; nothing is stored, so getLogLevel also reports -1
	    // afterwards.
	    return -1;
    }

    /**
     * <T_M_GET_LOG_LEVEL>
     */
    public synchronized int getLogLevel() {
	    return -1;
    }

    /**
     * <T_M_SET_FILE_THRESHOLD>
     */
    public synchronized int setFileThreshold(int i_fileDrivenLogLevel) {
	    return -1;
    }

    /**
     * <T_M_SET_SHM_THRESHOLD>
     */
    public synchronized int setShmThreshold(int i_shmDrivenLogLevel) {
	    return -1;
    }

    /**
     * <T_M_START_TRACE>
     */
    public HntrErrCode startTrace(String i_applName,
					 String i_baseName, int i_fileNum, int i_fileSize) {
    	// Returns null rather than an HntrErrCode object, so a caller that reads the result must
    	// check for null before calling its getters.
    	return null;
    }
    /**
     * Does the same as startTrace with the same arguments: nothing is opened and null is returned.
     */
    public HntrErrCode startTrace2(String i_applName,
            String i_baseName, int i_fileNum, int i_fileSize) {
    	return null;
    }
    /**
     * <T_M_START_TRACE>
     */
    public HntrErrCode startTrace(String i_applName,
					 String i_baseName, int i_fileNum, int i_fileSize, int i_mode) {
    	return null;
    }
    public HntrErrCode startTrace2(String i_applName,
            String i_baseName, int i_fileNum, int i_fileSize, int i_mode) {
    	return null;
    }
    /**
     * <T_M_END_TRACE>
     */
    public HntrErrCode endTrace() {
    	return null;
    }

    /**
     * <T_M_PUT_WITH_ID>
     */
    public HntrErrCode putWithId(int i_level, String i_pos,
					 String i_msg) {
    	return null;
    }
    /**
     * <T_M_PUT_WITH_ID_MB>
     */
    public HntrErrCode putWithIdMb(int i_level, String i_pos,
            String i_msg) {
    	return null;
    }
    /**
     * <T_M_PUT_WITH_ID_EX>
     */
    public HntrErrCode putWithIdEx(int i_level, String i_appName,
					 String i_pos, String i_msg) {
    	return null;
    }
    /**
     * <T_M_PUT_WITH_ID_EX_MB>
     */
    public HntrErrCode putWithIdExMb(int i_level, String i_appName,
            String i_pos, String i_msg) {
    	return null;
    }
    /**
     * <T_M_PUT_WITH_MSG_TYPE>
     */
    public HntrErrCode putWithMsgType(int i_level, String i_appName,
					 String i_pos, String i_msgType, String i_msg) {
    	return null;
    }
    /**
     * <T_M_PUT_WITH_MSG_TYPE_MB>
     */
    public HntrErrCode putWithMsgTypeMb(int i_level, String i_appName,
					 String i_pos, String i_msgType, String i_msg) {
	    return null;
    }

    /**
     * <T_M_LOG_FILE_CLEAR>
     */
    public HntrErrCode logFileClearByNum(String i_compareWord, int i_reserveNum) {
    	return null;
    }
    /**
     * Neither clearing variant deletes or inspects any file; both return null.
     */
    public HntrErrCode logFileClearByTime(String i_compareWord, int i_deleteTime) {
    	return null;
    }


    /**
     * <T_M_TRACE_BACKUP>
     */
    public HntrErrCode traceBackup(String i_backupName) {
    	return null;
    }
    /**
     * The generation limit is ignored just like the backup name, and no backup is made.
     */
    public HntrErrCode traceBackup(String i_backupName, int i_maxBackupGeneration) {
    	return null;
    }

    /**
     * <T_M_SET_ENCODING>
     */
    public HntrErrCode setEncoding(String i_encoding){
    	return null;
    }

    /**
     * <T_M_GET_ENCODING>
     */
    public String getEncoding(){
    	// No encoding is held, so the result is null rather than a charset name, even after
    	// setEncoding.
    	return null;
    }

    public HntrErrCode chFileAttr(int i_mode) {
    	return null;
    }

    public long getLockBlockTime() {
    	// The lock getters return fixed values: block time 1, sleep time 0 and retry count 1. The
    	// setters store nothing, so these values never change.
    	return 1;
    }
    public void setLockBlockTime(long i_lockBlockTime) {
    	return;
    }
    public long getLockSleepTime() {
    	return 0;
    }
    public void setLockSleepTime(long i_lockSleepTime) {
    	return;
    }
    public int getLockRetryTimes() {
    	return 1;
    }
    public void setLockRetryTimes(int i_lockRetryTimes) {
    	return;
    }

    /**
     * <T_M_SET_MODE>
     */
    public HntrErrCode setMode(int i_mode) {
    	return null;
    }
    public int getMode() {
    	// Always 0, because setMode keeps nothing.
    	return 0;
    }
    /**
     * <T_M_FLUSH_BUFFER>
     */
    public HntrErrCode flushBuffer() {
    	return null;
    }
}
