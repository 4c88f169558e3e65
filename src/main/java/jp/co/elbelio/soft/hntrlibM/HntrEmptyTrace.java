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
    public HntrErrCode startTrace(String i_aplicationShortName,
					 String i_aplicationTraceDir, int i_bufLineArea, int i_bufSmallLevel) {
    	return null;
    }
    public HntrErrCode startTrace2(String i_aplicationShortName,
            String i_aplicationTraceDir, int i_bufLineArea, int i_bufSmallLevel) {
    	return null;
    }
    /**
     * <T_M_START_TRACE>
     */
    public HntrErrCode startTrace(String i_aplicationShortName,
					 String i_aplicationTraceDir, int i_bufLineArea, int i_bufSmallLevel, int i_lockMode) {
    	return null;
    }
    public HntrErrCode startTrace2(String i_aplicationShortName,
            String i_aplicationTraceDir, int i_bufLineArea, int i_bufSmallLevel, int i_lockMode) {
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
    public HntrErrCode putWithId(int i_traceId, String i_functionName,
					 String i_logMessage) {
    	return null;
    }
    /**
     * <T_M_PUT_WITH_ID_MB>
     */
    public HntrErrCode putWithIdMb(int i_traceId, String i_functionName,
            String i_logMessage) {
    	return null;
    }
    /**
     * <T_M_PUT_WITH_ID_EX>
     */
    public HntrErrCode putWithIdEx(int i_traceId, String i_functionName,
					 String i_attribute, String i_traceBuf) {
    	return null;
    }
    /**
     * <T_M_PUT_WITH_ID_EX_MB>
     */
    public HntrErrCode putWithIdExMb(int i_traceId, String i_functionName,
            String i_attribute, String i_traceBuf) {
    	return null;
    }
    /**
     * <T_M_PUT_WITH_MSG_TYPE>
     */
    public HntrErrCode putWithMsgType(int i_traceId, String i_functionName,
					 String i_FunctionNameThreadIdFmt, String i_threadId, String i_message) {
    	return null;
    }
    /**
     * <T_M_PUT_WITH_MSG_TYPE_MB>
     */
    public HntrErrCode putWithMsgTypeMb(int i_traceId, String i_functionName,
					 String i_FunctionNameThreadIdFmt, String i_threadId, String i_message) {
	    return null;
    }

    /**
     * <T_M_LOG_FILE_CLEAR>
     */
    public HntrErrCode logFileClearByNum(String i_compareWord, int i_reserveNum) {
    	return null;
    }
    public HntrErrCode logFileClearByTime(String i_compareWord, int i_deleteTime) {
    	return null;
    }


    /**
     * <T_M_TRACE_BACKUP>
     */
    public HntrErrCode traceBackup(String i_ecnStatus) {
    	return null;
    }
    public HntrErrCode traceBackup(String i_ecnStatus, int is_backUpGen) {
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
    	return null;
    }

    public HntrErrCode chFileAttr(int i_mode) {
    	return null;
    }

    public long getLockBlockTime() {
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
    	return 0;
    }
    /**
     * <T_M_FLUSH_BUFFER>
     */
    public HntrErrCode flushBuffer() {
    	return null;
    }
}
