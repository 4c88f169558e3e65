package jp.co.elbelio.soft.hntrlibM;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

public class HntrJniTrace implements HntrTrace
{
    /**
     * Whether the hntr2si shared object could be loaded.
     */
    private static boolean cs_isJniLoaded = HntrJniNativeLibraryLoader.loadLibrary();
    
    private final int START_NO_INTERNAL_OPTION = 0x00000000;
    private final int START2_IGNORE_ERROR_AT_UNIFIED_TRACE = 0x00000001;
    
    /** 
     * Error position indicating the failed attempt to load libraries. 
     */
    private static String cs_errPos_JniNotAvailable
        = "Failed to load JNI libraries.";
    
    /**
     * Shared by all instances so the global lock values and the native start are never interleaved
     * between two traces.
     */
    private static Object cs_locker = new Object();
    
    /**
     * Identifier HntrTrace shares with the C layer to maintain relationship.
     */
    private long m_jniInstance;
    private int m_logLevel;
    private int m_fileThreshold;
    private int m_shmThreshold;
    private String m_appName;
    private byte[] m_appNameBytes;
    private int m_mode;
    private long m_lockBlockTime;
    private long m_lockSleepTime;
    private int m_lockRetryTimes;
    private String m_encoding;
    
    private boolean m_isInitialized;
    
    /* native functions implemented in the JNI library */
    private native int jni_setLogLevel(long jniInstance, int logLevel);
    private native int jni_setFileThreshold(long jniInstance, int fileThreshold);
    private native int jni_setShmThreshold(long jniInstance, int shmThreshold);
    private native int jni_setLockBlockTime(long jniInstance, long lockBlockTime);
    private native int jni_setLockSleepTime(long jniInstance, long lockSleepTime);
    private native int jni_setLockRetryTimes(long jniInstance, int lockRetryTimes);
    private native HntrErrCode jni_startTrace(
        byte[] appName, byte[] baseName, int nFile, int fileSize, int mode, int internalOption);
    private native HntrErrCode jni_endTrace(long jniInstance);
    private native HntrErrCode jni_putMsg(long jniInstance, int severity, byte[] sysName,
                                          byte[] msgId, byte[] msgType, byte[] msg);
    private native HntrErrCode jni_flushBuffer(long jniInstance);
    private native HntrErrCode jni_traceBackup(long jniInstance, byte[] path, int maxBackupGeneration);
    private native HntrErrCode jni_chFileAttr(long jniInstance, int attribute);
    private static native HntrErrCode jni_logFileClearByNum(byte[] path, int maxNum);
    private static native HntrErrCode jni_logFileClearByTime(byte[] path, int maxTimes);
    private static native int jni_getLastErrorPos();
    
    public HntrJniTrace()
    {
        /* Initialize all members variables */
        m_jniInstance = 0;
        m_logLevel = 0;
        m_fileThreshold = 0;
        m_shmThreshold = 0;
        m_mode = 0;
        m_lockBlockTime = 10;
        m_lockSleepTime = 1;
        m_lockRetryTimes = 20;
        m_isInitialized = false;
        // The encoding is taken from the system property
        // "hitachi.hntrlib.encoding"; null means Java's default encoding.
        m_encoding = null;
        try {
            m_encoding = System.getProperty("hitachi.hntrlib.encoding");
            // Charset.isSupported throws on a null or illegal name; the catch below then falls
            // back to the default encoding too.
            if(!Charset.isSupported(m_encoding)) {
                m_encoding = null;
            }
        } catch(Throwable t) {
            /* Use Java's default encoding when the property is missing or invalid. */
            m_encoding = null;
        }
    }
    
    protected void finalize()
    {
        // A trace still running when the object is collected is ended here, so the native side is
        // released even without an explicit endTrace.
        if(m_isInitialized) {
            endTrace();
        }
    }
    
    /**
     * Setting a log threshold level. All messages whose level is less than or equal
     * to the level passed here, will get put to the log file.
     * @param logLevel One of -1 to 1000.
     * @return int Former log threshold level.
     * @see jp.co.elbelio.soft.hntrlibM.HntrTrace.setLogLevel.
     */
    public synchronized int setLogLevel(int logLevel)
    {
        int ret = m_logLevel;
        // Values outside TRACE_OFF..LV_MAX are ignored and the old value kept. When tracing, the
        // native call is still made and its return value replaces the Java-side former level.
        if((Hntrlib.TRACE_OFF <= logLevel) && (logLevel <= Hntrlib.LV_MAX)) {
            m_logLevel = logLevel;
        }
        if(m_isInitialized) {
            try {
                ret = jni_setLogLevel(m_jniInstance, m_logLevel);
            } catch(Throwable t) {
                /* no variable to handle */
            }
        }
        return ret;
    }
    
    public int getLogLevel()
    {
        return m_logLevel;
    }
    
    /**
     * Setting a severity threshold of messages that are to be written to the
     * file.
     * @param fileThreshold One of -1 to 1000.
     * @return int, the former threshold level.
     * @see jp.co.elbelio.soft.hntrlibM.HntrTrace.setFileThreshold.
     */
    public synchronized int setFileThreshold(int fileThreshold)
    {
        int ret = m_fileThreshold;
        // Out-of-range values are ignored. When tracing, the return value comes from the native
        // layer.
        if((Hntrlib.TRACE_OFF <= fileThreshold) && (fileThreshold <= Hntrlib.LV_MAX)) {
            m_fileThreshold = fileThreshold;
        }
        if(m_isInitialized) {
            try {
                ret = jni_setFileThreshold(m_jniInstance, m_fileThreshold);
            } catch(Throwable t) {
                /* no variable to handl */
            }
        }
        return ret;
    }
    
    /**
     * Setting a severity threshold of messages that are to yield a shared-
     * memory storage. All the messages outputted by putWithId etc with
     * severity less than or equal to this value are stored in it.
     * @param shmThreshold One of -1 to 1000.
     * @return int Former threshold value.
     * @see jp.co.elbelio.soft.hntrlibM.HntrTrace.setShmThreshold.
     */
    public synchronized int setShmThreshold(int shmThreshold)
    {
        int ret = m_shmThreshold;
        // Out-of-range values are ignored. When tracing, the return value comes from the native
        // layer.
        if((Hntrlib.TRACE_OFF <= shmThreshold) && (shmThreshold <= Hntrlib.LV_MAX)) {
            m_shmThreshold = shmThreshold;
        }
        if(m_isInitialized) {
            try {
                ret = jni_setShmThreshold(m_jniInstance, m_shmThreshold);
            } catch(Throwable t) {
                /* no variable to handl */
            }
        }
        return ret;
    }
    
    public long getLockBlockTime()
    {
        return m_lockBlockTime;
    }
    
    /**
     * Setting the lock block time. Applied at startTrace(), or immediately
     * while tracing.
     * @param lockBlockTime long, clamped to 0 to 2^31-1.
     * @see jp.co.elbelio.soft.hntrlibM.HntrTrace.setLockBlockTime.
     */
    public synchronized void setLockBlockTime(long lockBlockTime)
    {
        // Clamped instead of rejected: -5 becomes 0 and 3000000000 becomes 2147483647, so the
        // value always fits an int on the native side.
        if((0 <= lockBlockTime) && (lockBlockTime <= Integer.MAX_VALUE)) {
            m_lockBlockTime = lockBlockTime;
        } else if(lockBlockTime < 0) {
            m_lockBlockTime = 0;
        } else if(Integer.MAX_VALUE < lockBlockTime) {
            m_lockBlockTime = Integer.MAX_VALUE;
        }
        if(m_isInitialized) {
            try{
                jni_setLockBlockTime(m_jniInstance, m_lockBlockTime);
            } catch(Throwable t) {
                /* Not a handling variable */
            }
        }
    }
    
    public long getLockSleepTime()
    {
        return m_lockSleepTime;
    }
    
    /**
     * Setting the time to sleep after a failed lock attempt. Applied at
     * startTrace(), or immediately while tracing.
     * @param lockSleepTime long, clamped to 0 to 2^31-1.
     * @see jp.co.elbelio.soft.hntrlibM.HntrTrace.setLockSleepTime.
     */
    public synchronized void setLockSleepTime(long lockSleepTime)
    {
        // Clamped like the block time: negatives become 0, and values above Integer.MAX_VALUE
        // become Integer.MAX_VALUE.
        if((0 <= lockSleepTime) && (lockSleepTime <= Integer.MAX_VALUE)) {
            m_lockSleepTime = lockSleepTime;
        } else if(lockSleepTime < 0) {
            m_lockSleepTime = 0;
        } else if(Integer.MAX_VALUE < lockSleepTime) {
            m_lockSleepTime = Integer.MAX_VALUE;
        }
        if(m_isInitialized) {
            try{
                jni_setLockSleepTime(m_jniInstance, m_lockSleepTime);
            } catch(Throwable t) {
                /* Not a handling variable */
            }
        }
    }
    
    /**
     * Obtains the configured number of retries after a failed lock try. 
     * @return int Number of times trial to lock.
     * @see jp.co.elbelio.soft.hntrlibM.HntrTrace.getLockRetryTimes.
     */
    public int getLockRetryTimes()
    {
        return m_lockRetryTimes;
    }
    
    /**
     * Specifying number of trial of locking, in case of failure.
     * Applied at startTrace(), or immediately while tracing.
     * @param lockRetryTimes Should be greater than 0.
     * @see jp.co.elbelio.soft.hntrlibM.HntrTrace.setLockRetryTimes.
     */
    public synchronized void setLockRetryTimes(int lockRetryTimes)
    {
        // Zero or negative counts become 1, so at least one lock attempt is always made.
        if(0 < lockRetryTimes) {
            m_lockRetryTimes = lockRetryTimes;
        } else {
            /* At least one attempt */
            m_lockRetryTimes = 1;
        }
        if(m_isInitialized) {
            try{
                jni_setLockRetryTimes(m_jniInstance, m_lockRetryTimes);
            } catch(Throwable t) {
                /* Not a handling variable */
            }
        }
    }
    
    public int getMode()
    {
        return m_mode;
    }
    
    /**
     * Configuring an option of the behavior of HntrJniTrace.
     * The mode cannot be changed while tracing.
     * @param mode
     * @return HntrErrCode null: OK, Else: error.
     */
    public synchronized HntrErrCode setMode(int mode)
    {
        // The mode is passed only to the native start, so it can change only while no trace is
        // running.
        if(m_isInitialized) {
            return new HntrErrCode("HntrTrace.setMode",
                "Can't change the mode with the logging running.",
                HntrErrCode.MID_SET_MODE,
                HntrErrCode.E_ILLEGAL_CALL);
        }
        m_mode = mode;
        return null;
    }
    
    /**
     * Encoding used to convert Java Strings into byte sequences in order to
     * pass them to the native layer when trace messages are written.
     * @return java.lang.String Name of the charset to use, or null for
     *         Java's default encoding.
     */
    public String getEncoding()
    {
        return m_encoding;
    }
    
    /**
     * Encoding used to convert Java Strings into byte sequences in order to
     * pass them to the native layer when trace messages are written.
     * @param charsetName String, with the encoding name a charset supports,
     *                    or null for Java's default encoding.
     * @return HntrErrCode null: Succeeded in configuration<br>
     *                     Else: Fail
     */
    public synchronized HntrErrCode setEncoding(String charsetName)
    {
        try {
            // Null is accepted and means Java's default encoding. An illegal name gets the same
            // error code as an unsupported one.
            if((charsetName == null) || Charset.isSupported(charsetName)) {
                m_encoding = charsetName;
                return null;
            } else {
                return new HntrErrCode("HntrTrace.setEncoding",
                    "Unsupported Encoding.", HntrErrCode.MID_SET_ENCODING, HntrErrCode.E_UNSUPPORTED_ENCODING);
            }
        } catch(IllegalCharsetNameException e) {
            return new HntrErrCode("HntrTrace.setEncoding",
                "Unsupported Encoding.", HntrErrCode.MID_SET_ENCODING, HntrErrCode.E_UNSUPPORTED_ENCODING);
        } catch(Throwable t) {
            return new HntrErrCode("HntrTrace.setEncoding",
                t.getMessage(), HntrErrCode.MID_SET_ENCODING, HntrErrCode.E_UNEXPECTED);
        }
    }

    /**
     * Starting tracing with the current mode.
     * @param sysName Name of calling (starting) program.
     * @param baseName Base name of the trace files.
     * @param nFile   Number of files composing the trace.
     * @param fileSize Size of a file in bytes.
     * @see jp.co.elbelio.soft.hntrlibM.HntrTrace.startTrace(java.lang.String, java.lang.String, int, int).
     */
    public HntrErrCode startTrace(String sysName, String baseName, int nFile, int fileSize)
    {
        return startTrace(sysName, baseName, nFile, fileSize, m_mode);
    }
    
    /**
     * Starting tracing. This can be recalled after endTrace if needed.
     * The lock settings are passed to the native layer before it starts.
     * @param sysName Name of calling (starting) program.
     * @param baseName Base name of the trace files.
     * @param nFile   Number of files composing the trace (1 to 64).
     * @param fileSize Size of a file in bytes (4096 to 16777216).
     * @param mode    Initial setting value of m_mode.
     * @return HntrErrCode null: Succeeded<br>
     *                     Else: Error.
     * @see jp.co.elbelio.soft.hntrlibM.HntrTrace.startTrace(java.lang.String, java.lang.String, int, int, int).
     * @see HntrJniTrace#setLockSleepTime
     * @see HntrJniTrace#setLockRetryTimes.
     */
    public HntrErrCode startTrace(String sysName, String baseName, int nFile, int fileSize, int mode)
    {
        return doStartTrace(sysName, baseName, nFile, fileSize, mode, START_NO_INTERNAL_OPTION);
    }
    
    public HntrErrCode startTrace2(String sysName, String baseName, int nFile, int fileSize)
    {
        return startTrace2(sysName, baseName, nFile, fileSize, m_mode);
    }
    
    public HntrErrCode startTrace2(String sysName, String baseName, int nFile, int fileSize, int mode)
    {
        // Same as startTrace except for the internal option. On error, an extra API name and id
        // are added on top of those added for startTrace.
        HntrErrCode ret = doStartTrace(
            sysName, baseName, nFile, fileSize, mode,
            START2_IGNORE_ERROR_AT_UNIFIED_TRACE);
        if(ret != null) {
            ret.addApiNameAndId(
                "HntrTrace.startTrace2",
                HntrErrCode.MID_START_TRACE2);
        }
        return ret;
    }
    
    /**
     * Doing the actual job of startTrace(), mode. See the descriptions of
     * startTrace() and startTrace2().
     *
     * @param sysName
     * @param baseName
     * @param nFile
     * @param fileSize
     * @param mode Initial setting value of m_mode.
     * @param internalOption Initial setting value of internalOption.
     * @return
     * @see HntrJniTrace#startTrace(String, String, int, int, int).
     * @see HntrJniTrace#startTrace2(String, String, int, int, int)
     */
    private synchronized HntrErrCode doStartTrace(
        String sysName, String baseName, int nFile, int fileSize, int mode, int internalOption)
    {
        try {
            // Checks run in order: already started, then arguments, then library availability. A
            // repeated start fails before any argument is looked at.
            if(m_isInitialized) {
                return new HntrErrCode("HntrTrace.startTrace",
                    HntrErrCode.cs_errPos[11],
                    HntrErrCode.MID_START_TRACE,
                    HntrErrCode.E_ILLEGAL_CALL);
            }
            // baseName may be null and is passed to the native layer as null.
            if((sysName == null)
                || (nFile < Hntrlib.MIN_ROTATION_CYCLE)
                || (nFile > Hntrlib.MAX_ROTATION_CYCLE)
                || (fileSize < Hntrlib.MIN_FILE_SIZE)
                || (fileSize > Hntrlib.MAX_FILE_SIZE)
            ) {
                return new HntrErrCode("HntrTrace.startTrace",
                    HntrErrCode.cs_errPos[1],
                    HntrErrCode.MID_START_TRACE,
                    HntrErrCode.E_INVALID_ARGS);
            }
            
            if(!cs_isJniLoaded) {
                return new HntrErrCode(
                    "HntrTrace.startTrace",
                    cs_errPos_JniNotAvailable,
                    HntrErrCode.MID_START_TRACE,
                    HntrErrCode.E_LOAD_JNI_LIBRARIES);
            }
            /*
             * The system name uses the configured encoding; the base name
             * uses Java's default encoding.
             */
            byte[] sysNameb = encodeToBytes(sysName);
            byte[] baseNameb = (baseName==null)?null:baseName.getBytes();
            synchronized(cs_locker) {
                // Configure global lock values before startTrace()
                jni_setLockBlockTime(0, m_lockBlockTime);
                jni_setLockSleepTime(0, m_lockSleepTime);
                jni_setLockRetryTimes(0, m_lockRetryTimes);
                
                HntrErrCode ret = jni_startTrace(sysNameb, baseNameb, nFile, fileSize, mode, internalOption);
                if(ret != null) {
                    ret.addApiNameAndId(
                        "HntrTrace.startTrace",
                        HntrErrCode.MID_START_TRACE);
                    return ret;
                }
            }
            
            // Apply the thresholds kept so far to the started trace.
            jni_setLogLevel(m_jniInstance, m_logLevel);
            jni_setFileThreshold(m_jniInstance, m_fileThreshold);
            jni_setShmThreshold(m_jniInstance, m_shmThreshold);
            m_appNameBytes = sysNameb;
            m_mode = mode;
            // Set only after every native call has succeeded. A Throwable on the way leaves the
            // object not started, so startTrace can be retried.
            m_isInitialized = true;
            return null;
        } catch (Throwable t){
            return new HntrErrCode("HntrTrace.startTrace", t.getMessage(),
            HntrErrCode.MID_START_TRACE, HntrErrCode.E_UNEXPECTED);
        }
    }
    
    /**
     * Ends the tracing. startTrace must be called before this can be used.
     * @return HntrErrCode <br>
     *         null: The operation has succeeded.<br>
     *         Else: Error Event.
     * @see jp.co.elbelio.soft.hntrlibM.HntrTrace.endTrace.
     */
    public synchronized HntrErrCode endTrace()
    {
        try {
            if(!m_isInitialized) {
                return new HntrErrCode("HntrTrace.endTrace",
                HntrErrCode.cs_errPos[11],
                HntrErrCode.MID_END_TRACE,
                HntrErrCode.E_ILLEGAL_CALL);
            }
            
            // Cleared before the native end, so a failing jni_endTrace still leaves the object
            // ended; finalize and later calls won't end it again.
            m_isInitialized = false;
            m_appNameBytes = null;
            HntrErrCode ret = jni_endTrace(m_jniInstance);
            // m_jniInstance is kept when the native end reports an error.
            if(ret == null) {
                /* Reset jniInstance after successfully ended  */
                m_jniInstance = 0;
            } else {
                ret.addApiNameAndId(
                    "HntrTrace.endTrace",
                    HntrErrCode.MID_END_TRACE);
            }
            return ret;
        } catch (Throwable t) {
            return new HntrErrCode("HntrTrace.endTrace", t.getMessage(),
            HntrErrCode.MID_END_TRACE, HntrErrCode.E_UNEXPECTED);
        }
    }
    
    /**
     * Putting a message with message-ID.
     * @param severity
     * @param msgId
     * @param msg
     * @return HntrErrCode <br>
     *         null: Operation succeeded.<br>
     *         Else: Error.
     * @see jp.co.elbelio.soft.hntrlibM.HntrTrace.putWithId.
     */
    public HntrErrCode putWithId(int severity, String msgId, String msg)
    {
        HntrErrCode ret = putMsg(severity, null, msgId, null, msg);
        if(ret != null) {
            ret.addApiNameAndId(
                "HntrTrace.putWithId",
                HntrErrCode.MID_PUT_WITH_ID);
        }
        return ret;
    }
    
    /**
     * Putting a message with message-ID.
     * @param severity
     * @param msgId
     * @param msg
     * @return HntrErrCode <br>
     *         null: Operation succeeded.<br>
     *         Else: Error.
     * @see jp.co.elbelio.soft.hntrlibM.HntrTrace.putWithIdMb.
     */
    public HntrErrCode putWithIdMb(int severity, String msgId, String msg)
    {
        // Same path as putWithId; only the API name and id added to an error differ.
        HntrErrCode ret = putMsg(severity, null, msgId, null, msg);
        if(ret != null) {
            ret.addApiNameAndId(
                "HntrTrace.putWithIdMb",
                HntrErrCode.MID_PUT_WITH_ID_MB);
        }
        return ret;
    }

    public HntrErrCode putWithIdEx(int severity, String sysName, String msgId, String msg)
    {
        // A null sysName falls back to the name bytes given at startTrace.
        HntrErrCode ret = putMsg(severity, sysName, msgId, null, msg);
        if(ret != null) {
            ret.addApiNameAndId(
                "HntrTrace.putWithIdEx",
                HntrErrCode.MID_PUT_WITH_ID_EX);
        }
        return ret;
    }
    
    public HntrErrCode putWithIdExMb(int severity, String sysName, String msgId, String msg)
    {
        HntrErrCode ret = putMsg(severity, sysName, msgId, null, msg);
        if(ret != null) {
            ret.addApiNameAndId(
                "HntrTrace.putWithIdExMb",
                HntrErrCode.MID_PUT_WITH_ID_EX_MB);
        }
        return ret;
    }

    public HntrErrCode putWithMsgType(
        int severity, String sysName, String msgId, String msgType, String msg)
    {
        HntrErrCode ret = putMsg(severity, sysName, msgId, msgType, msg);
        if(ret != null) {
            ret.addApiNameAndId(
                "HntrTrace.putWithMsgType",
                HntrErrCode.MID_PUT_WITH_MSG_TYPE);
        }
        return ret;
    }
    
    public HntrErrCode putWithMsgTypeMb(
        int severity, String sysName, String msgId, String msgType, String msg)
    {
        HntrErrCode ret = putMsg(severity, sysName, msgId, msgType, msg);
        if(ret != null) {
            ret.addApiNameAndId(
                "HntrTrace.putWithMsgTypeMb",
                HntrErrCode.MID_PUT_WITH_MSG_TYPE_MB);
        }
        return ret;
    }

    /**
     * Forced writing-out of messages retained in the buffers.
     */
    public synchronized HntrErrCode flushBuffer()
    {
        try{
            if(!m_isInitialized) {
                return new HntrErrCode("HntrTrace.flushBuffer",
                HntrErrCode.cs_errPos[11 /* NotInitialized */],
                HntrErrCode.MID_FLUSH_BUFFER,
                HntrErrCode.E_ILLEGAL_CALL);
            }
            HntrErrCode ret = jni_flushBuffer(m_jniInstance);
            if(ret != null) {
                ret.addApiNameAndId(
                    "HntrTrace.flushBuffer",
                    HntrErrCode.MID_FLUSH_BUFFER);
            }
            return ret;
        } catch (Throwable t) {
            return new HntrErrCode("HntrTrace.flushBuffer", t.getMessage(),
            HntrErrCode.MID_FLUSH_BUFFER, HntrErrCode.E_UNEXPECTED);
        }
    }
    
    public HntrErrCode traceBackup(String path)
    {
        // 0 is passed as the generation count.
        return traceBackup(path, 0);
    }
    
    public synchronized HntrErrCode traceBackup(String path, int maxBackupGeneration)
    {
        try {
            if(!m_isInitialized) {
                return new HntrErrCode("HntrTrace.traceBackup",
                HntrErrCode.cs_errPos[11 /* NotInitialized */],
                HntrErrCode.MID_TRACE_BACKUP,
                HntrErrCode.E_ILLEGAL_CALL);
            }
            if(path == null) {
                return new HntrErrCode("HntrTrace.traceBackup",
                HntrErrCode.cs_errPos[1],
                HntrErrCode.MID_TRACE_BACKUP,
                HntrErrCode.E_INVALID_ARGS);
            }
            // '/' is converted to the platform separator, and the path is made absolute before
            // being encoded with Java's default encoding, not m_encoding.
            String sanitizedPath = path.replace('/', File.separatorChar);
            byte[] pathBytes = new File(sanitizedPath).getAbsolutePath().getBytes();
            HntrErrCode ret = jni_traceBackup(m_jniInstance, pathBytes, maxBackupGeneration);
            if(ret != null) {
                ret.addApiNameAndId(
                    "HntrTrace.traceBackup",
                    HntrErrCode.MID_TRACE_BACKUP);
            }
            return ret;
        } catch(Throwable t) {
            return new HntrErrCode("HntrTrace.traceBackup", t.getMessage(),
            HntrErrCode.MID_TRACE_BACKUP, HntrErrCode.E_UNEXPECTED);
        }
    }
    
    public synchronized HntrErrCode chFileAttr(int attr)
    {
        try {
            if(!m_isInitialized) {
                return new HntrErrCode("HntrTrace.chFileAttr",
                HntrErrCode.cs_errPos[11],
                HntrErrCode.MID_CH_FILE_ATTR,
                HntrErrCode.E_ILLEGAL_CALL);
            }
            HntrErrCode ret = jni_chFileAttr(m_jniInstance, attr);
            if(ret != null) {
                ret.addApiNameAndId(
                    "HntrTrace.chFileAttr",
                    HntrErrCode.MID_CH_FILE_ATTR);
            }
            return ret;
        } catch(Throwable t) {
            return new HntrErrCode("HntrTrace.chFileAttr", t.getMessage(),
            HntrErrCode.MID_CH_FILE_ATTR, HntrErrCode.E_UNEXPECTED);
        }
    }

    /**
     * Works without startTrace; only the loaded library is needed. A numFiles of 0 is accepted.
     */
    public HntrErrCode logFileClearByNum(String logFilesPattern, int numFiles)
    {
        try {
            if((logFilesPattern == null) || (numFiles < 0)) {
                return new HntrErrCode("HntrTrace.logFileClearByNum",
                    HntrErrCode.cs_errPos[1], HntrErrCode.MID_LOG_FILE_CLEAR_BY_NUM, HntrErrCode.E_INVALID_ARGS);
            }
            String sanitizedPath = logFilesPattern.replace('/', File.separatorChar);
            byte[] filesPattern = new File(sanitizedPath).getAbsolutePath().getBytes();
    
            if(cs_isJniLoaded) {
                HntrErrCode ret = jni_logFileClearByNum(filesPattern, numFiles);
                if(ret != null) {
                    ret.addApiNameAndId(
                        "HntrTrace.logFileClearByNum",
                        HntrErrCode.MID_LOG_FILE_CLEAR_BY_NUM);
                }
                return ret;
            } else {
                return new HntrErrCode(
                    "HntrTrace.logFileClearByNum",
                    cs_errPos_JniNotAvailable,
                    HntrErrCode.MID_LOG_FILE_CLEAR_BY_NUM,
                    HntrErrCode.E_LOAD_JNI_LIBRARIES);
            }
        } catch(Throwable t) {
            return new HntrErrCode("HntrTrace.logFileClearByNum", t.getMessage(),
                HntrErrCode.MID_LOG_FILE_CLEAR_BY_NUM, HntrErrCode.E_UNEXPECTED);
        }
    }
    
    /**
     * Works without startTrace. A seconds value of 0 is accepted; negatives are rejected.
     */
    public HntrErrCode logFileClearByTime(String logFilesPattern, int seconds)
    {
        /* Translate Strings into Byte-array in order to pass them to C-layer */
        try {
            if((logFilesPattern == null) || (seconds < 0)) {
                return new HntrErrCode("HntrTrace.logFileClearByTime",
                HntrErrCode.cs_errPos[1], HntrErrCode.MID_LOG_FILE_CLEAR_BY_TIME, HntrErrCode.E_INVALID_ARGS);
            }
            String sanitizedPath = logFilesPattern.replace('/', File.separatorChar);
            byte[] filesPattern = new File(sanitizedPath).getAbsolutePath().getBytes();
            
            if(cs_isJniLoaded) {
                HntrErrCode ret = jni_logFileClearByTime(filesPattern, seconds);
                if(ret != null) {
                    ret.addApiNameAndId(
                        "HntrTrace.logFileClearByTime",
                        HntrErrCode.MID_LOG_FILE_CLEAR_BY_TIME);
                }
                return ret;
            } else {
                return new HntrErrCode(
                    "HntrTrace.logFileClearByTime",
                    cs_errPos_JniNotAvailable,
                    HntrErrCode.MID_LOG_FILE_CLEAR_BY_TIME,
                    HntrErrCode.E_LOAD_JNI_LIBRARIES);
            }
        } catch(Throwable t) {
            return new HntrErrCode("HntrTrace.logFileClearByTime", t.getMessage(),
            HntrErrCode.MID_LOG_FILE_CLEAR_BY_TIME, HntrErrCode.E_UNEXPECTED);
        }
    }
    
    private boolean isLevelOk(int severity)
    {
        // The three fields are copied to locals, so one consistent set of thresholds is tested.
        int lvLog = m_logLevel;
        int lvFile = m_fileThreshold;
        int lvShm = m_shmThreshold;
        
        // A message passes only when the log level is not TRACE_OFF and is at least the severity,
        // and also the shared-memory or file condition holds. For example, with log 10 and shm 5,
        // severity 3 passes through shm.
        if((lvLog != Hntrlib.TRACE_OFF) && (lvLog >= severity)
           && (
               ((lvShm != Hntrlib.TRACE_OFF) && (severity <= lvShm))
                ||
               ((lvFile != Hntrlib.TRACE_OFF) && (severity >= lvFile))
            )) {
               return true;
        } else {
            return false;
        }
    }
   
    private synchronized HntrErrCode putMsg(int severity, String sysName, String msgId, String msgType, String msg)
    {
        try {
            if(!m_isInitialized) {
                return new HntrErrCode("", HntrErrCode.cs_errPos[11], 0, HntrErrCode.E_ILLEGAL_CALL);
            }
            
            // The level filter runs before the null checks, so a filtered-out message with a null
            // msgId or msg still returns null (success).
            if(!isLevelOk(severity)) {
                return null;
            } else if(msgId == null
            || msg == null) {
                return new HntrErrCode("", HntrErrCode.cs_errPos[1], 0, HntrErrCode.E_INVALID_ARGS);
            } else {
                // Null sysName reuses the startTrace name bytes. A null msgType reaches the native
                // layer as null.
                byte[] sysNameb = (sysName==null)?m_appNameBytes:encodeToBytes(sysName);
                byte[] msgIdb   = encodeToBytes(msgId);
                byte[] msgTypeb = (msgType==null)?null:encodeToBytes(msgType);
                byte[] msgb     = encodeToBytes(msg);
                return jni_putMsg(m_jniInstance, severity, sysNameb, msgIdb, msgTypeb, msgb);
            }
        } catch(Throwable t) {
            return new HntrErrCode("", t.getMessage(), 0, HntrErrCode.E_UNEXPECTED);
        }
    }
    
    /**
     * Encodes given String to an array of bytes using the encoding HntrJniTrace
     * is internally keeping, or Java's default encoding if none is set.
     * @param string A string to be encoded.
     * @return byte[] The encoded bytes.
     */
    private synchronized byte[] encodeToBytes(String string)
    {
        // Synchronized because a failed lookup resets m_encoding; later calls then use the default
        // encoding without retrying the name.
        if(m_encoding == null) {
            /* No encoding configured: use Java's default encoding. */
            return string.getBytes();
        } else {
            try {
                return string.getBytes(m_encoding);
            } catch(UnsupportedEncodingException e) {
                /* Java's default encoding is used in this case. */
                m_encoding = null;
                return string.getBytes();
            }
        }
    }
}
