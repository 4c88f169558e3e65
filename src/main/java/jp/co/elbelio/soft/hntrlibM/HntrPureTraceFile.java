/*
 * Writes trace records into a rotating set of memory-mapped log files, named by a base path plus
 * an index from 1 to the cycle count plus ".log". The files are coordinated through a 64-byte
 * memory-mapped management record in a sibling "mmap" directory, which holds the current index,
 * write offset, file size, cycle and mode. Each operation takes an inter-process FileLock on that
 * record unless the no-exclusion bit is set, reloads it, acts, saves it and releases the lock, so
 * several instances or processes can write one trace set. open must succeed before write or
 * backup, and setMode is accepted only while closed. write appends a record and an end-of-trace
 * indicator, moving to the next file when the current one lacks room, and backup joins the older
 * files, oldest first, with the current file up to the saved offset.
 */
package jp.co.elbelio.soft.hntrlibM;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.OverlappingFileLockException;

final class HntrPureTraceFile {

    /**
     * Stored at byte 0 of the management record; isValidMagic compares these bytes exactly, and
     * any mismatch makes the record be rebuilt by resetManagementInfo.
     */
    private static final byte[] cs_magic = {'H', 'N', 'T', 'R'};

    /**
     * The magic and eight ints fill bytes 0 to 35, and the seven reserved ints fill bytes 36 to
     * 63.
     */
    private static final int MANAGEMENT_FILE_SIZE = 64;
    private static final int MANAGEMENT_FILE_RESERVED_WORDS = 7;

    /**
     * In-memory copy of the management record; loadManagementInfo and saveManagementInfo move it
     * to and from the mapped bytes, and callers edit a copy and save it back under the lock when
     * locking is on.
     */
    private class ManagementInfo {
        public byte[] magic;
        public int bom;
        /**
         * Number of the trace file in use, valid from 1 to cycle; the file is m_basePath + index +
         * ".log".
         */
        public int index;
        public int cycle;
        /**
         * Byte position where the next record starts; it points at the end-of-trace indicator
         * after the last record, so the next write overwrites that indicator.
         */
        public int offset;
        /**
         * Target length of each trace file in bytes; a single oversized record can still get a
         * larger mapping in write.
         */
        public int size;
        /**
         * Hntrlib option bits shared by every user of the management file; the predicates below
         * test them.
         */
        public int mode;
        public int lockType;
        public int osSpecificFlags;
        public int[] reserved;

        /**
         * When set, open grows the stored cycle and size to the larger of the stored and requested
         * values.
         */
        public boolean isExtensibleMode() {
            return (mode & Hntrlib.HNTR_EXTENSIBLE_FILE) != 0;
        }

        /**
         * Apart from isExtensibleMode, each predicate is true when its bit is clear, because the
         * bits name options that switch a default behaviour off.
         */
        public boolean isInitializationMode() {
            return (mode & Hntrlib.HNTR_NOT_INITIALIZE_FILE)
                == 0;
        }

        /**
         * True unless files are made on demand; open then creates all cycle files before mapping
         * the first.
         */
        public boolean isCreateAtOnceMode() {
            return (mode & Hntrlib.HNTR_CREATE_FILES_ON_DEMAND)
                == 0;
        }

        public boolean isFileHeaderOutputMode() {
            return (mode & Hntrlib.HNTR_NOT_OUTPUT_FILE_HEADER)
                == 0;
        }

        public boolean isStartHeaderOutputMode() {
            return (mode & Hntrlib.HNTR_NOT_OUTPUT_START_HEADER)
                == 0;
        }

        /**
         * updateMode derives m_lockEnabled from the same bit.
         */
        public boolean isLockEnabledMode() {
            return (mode & Hntrlib.HNTR_NO_EXCLUSION)
                == 0;
        }

    }

    /**
     * Written on reset and on each open of a valid record; isValidManagementInfo does not check
     * it.
     */
    private static final int MANAGEMENT_FILE_BOM = 0xEFBBBF00;
    private static final int LOCK_TYPE_FILE_LOCK = 1;
    /**
     * open clears this flag in the stored record on every open.
     */
    private static final int OSSPECIFICFLAG_HPUX_64BITMMAP = 1;

    /**
     * Supplies the file header, start header and end-of-trace indicator bytes.
     */
    private HntrPureTraceFileHeaderGenerator m_headerGenerator;

    /**
     * Option bits of this instance; updateMode replaces all but the start-header bit with the
     * shared mode.
     */
    private int m_mode = 0;
 
    /**
     * Absolute directory plus file stem; trace file names are this string + index + ".log".
     */
    private String m_basePath;

    private RandomAccessFile m_managerFile;

    private FileChannel m_managerChannel;

    private MappedByteBuffer m_managerMap;

    private File m_managerPath;

    private RandomAccessFile m_traceFile;

    private FileChannel m_traceChannel;

    private MappedByteBuffer m_traceMap;

    private File m_tracePath;

    /**
     * Index of the currently mapped file, -1 when none; write compares it with the shared index to
     * decide whether to remap.
     */
    private int m_traceIndex  = -1;

    /**
     * Length of the current mapping, taken from the size passed to openTraceFile, which can exceed
     * the shared size when one record is larger.
     */
    private int m_traceSize   = -1;

    /**
     * Cycle and size requested in open, later replaced by each saveManagementInfo;
     * resetManagementInfo and getLatestTraceFileIndex read them.
     */
    private int m_backupFileCycle;

    private int m_backupFileSize;

    /**
     * Exclusive lock on the management file; nulled by unlock.
     */
    private FileLock m_lock;

    /**
     * Total tryLock attempts per lock call, the first included.
     */
    private int m_lockRetryTimes = 20;

    /**
     * Milliseconds slept between lock attempts.
     */
    private long m_lockRetryInterval = 1;

    /**
     * False while the no-exclusion bit is set; lock then returns at once without locking.
     */
    private boolean m_lockEnabled = true;

    /**
     * Set only at the end of a successful open and cleared by close; write and backup require it,
     * and a second open is refused while it is set.
     */
    private boolean m_isOpened = false;




    public HntrPureTraceFile(
        HntrPureTraceFileHeaderGenerator headerGenerator) {

        m_headerGenerator = headerGenerator;
    }





    /**
     * Opens the trace set for baseFile with the requested cycle and size, returning null on
     * success or an error code. Every failure after the management file is opened calls close,
     * which leaves the instance closed.
     */
    public synchronized HntrErrCode open(String baseFile, int cycle,
                                         int size) {

        if (m_isOpened) {
            return new HntrErrCode("",
                                   HntrErrCode.cs_errPos[11],
                                   0,
                                   HntrErrCode.E_ILLEGAL_CALL);
        }

        // Kept before updateMode rewrites m_mode from the shared record; it supplies the final
        // mode of a new record and the values passed to the start header.
        int originalMode = m_mode;
        m_backupFileCycle = cycle;
        m_backupFileSize = size;
        HntrErrCode errcode;



        // Normalizes separators and makes the path absolute, putting back a trailing separator
        // that java.io.File drops. With a trailing separator fileStr is empty, so the trace files
        // become dir + "1.log" and so on, and the record file is "mmap/.mm".
        String target = baseFile.replace('/', File.separatorChar);
        boolean endSeparator = target.endsWith(File.separator);
        target = (new File(target)).getAbsolutePath();
        if (endSeparator && !target.endsWith(File.separator)) {
            target = target + File.separatorChar;
        }
        int pos = target.lastIndexOf(File.separatorChar);
        if (pos < 0) {
            return new HntrErrCode("",
                                   HntrErrCode.cs_errPos[17],
                                   0,
                                   HntrErrCode.E_INVALID_PATH);
        }
        // The directory part keeps the separator, so dirStr + fileStr equals target.
        String dirStr = target.substring(0, pos + 1);
        String fileStr = target.substring(pos + 1);
        m_basePath = dirStr + fileStr;

        // The second exists check accepts a directory that appeared between the first check and a
        // failed mkdirs.
        File tmpDir = new File(dirStr + "mmap");
        if (!tmpDir.exists() && !tmpDir.mkdirs() && !tmpDir.exists()) {
            return new HntrErrCode("",
                                   HntrErrCode.cs_errPos[21],
                                   0,
                                   HntrErrCode.E_MAKE_DIR);
        } else if (!tmpDir.isDirectory()) {
            return new HntrErrCode("",
                                   HntrErrCode.cs_errPos[17],
                                   0,
                                   HntrErrCode.E_INVALID_PATH);
        }

        // The record file is named after the trace stem plus ".mm"; managerInit is only a first
        // guess and is confirmed under the lock below.
        m_managerPath = new File(dirStr + "mmap", fileStr + ".mm");
        boolean managerInit = !m_managerPath.exists();
        try {
            m_managerFile = new RandomAccessFile(m_managerPath, "rw");
        } catch (FileNotFoundException e) {
            return new HntrErrCode("",
                                   HntrErrCode.cs_errPos[2],
                                   0,
                                   HntrErrCode.E_FILE_OPEN);
        }

        m_managerChannel = m_managerFile.getChannel();

        try {
            // The lock is taken before the length check and the mapping, so the check that the
            // file is still empty and its initialization happen under the lock.
            errcode = lock();
            if (errcode != null) {
                close();
                return errcode;
            }

            // Fresh only if the file was absent before opening and is still empty now; mapping in
            // READ_WRITE mode extends a shorter file to 64 bytes.
            managerInit = managerInit
                && m_managerPath.length() == 0;
            try {
                m_managerMap = m_managerChannel.map(
                    FileChannel.MapMode.READ_WRITE,
                    0,
                    MANAGEMENT_FILE_SIZE);
            } catch (NonWritableChannelException e) {
                close();

                return new HntrErrCode("",
                                       HntrErrCode.cs_errPos[7],
                                       0,
                                       HntrErrCode.E_FILE_MAP_TO_MEMORY);
            } catch (IOException e) {
                close();

                return new HntrErrCode("",
                                       HntrErrCode.cs_errPos[7],
                                       0,
                                       HntrErrCode.E_FILE_MAP_TO_MEMORY);
            }

            ManagementInfo info;
            // A new file gets a fresh record, an invalid stored record is rebuilt from the trace
            // files on disk, and a valid one is merged with this instance's settings.
            if (managerInit) {
                info = new ManagementInfo();
                resetManagementInfo(info);
            } else {
                info = loadManagementInfo();
                if (!isValidManagementInfo(info)) {
                    resetManagementInfo(info);
                } else {
                    // This instance had locking off but the shared mode turns it on, so the record
                    // was read without the lock; lock now and read it again.
                    boolean lockRemoved =
                        !m_lockEnabled && info.isLockEnabledMode();
                    if (lockRemoved) {
                        m_lockEnabled = true;
                        errcode = lock();
                        if (errcode != null) {
                            close();
                            return errcode;
                        }
                        info = loadManagementInfo();
                    }
                    // The second validity check matters only for a record reread under the lock;
                    // otherwise the record was already found valid.
                    if (lockRemoved && !isValidManagementInfo(info)) {
                        resetManagementInfo(info);
                    } else {
                        info.bom = MANAGEMENT_FILE_BOM;
                        // Example: stored cycle 5 and size 1048576 with requested cycle 3 and size
                        // 2097152 give cycle 5 and size 2097152; without the extensible bit the
                        // stored values win.
                        if (info.isExtensibleMode()) {
                            info.cycle = Math.max(info.cycle, cycle);
                            info.size = Math.max(
                                info.size,
                                size);
                        }
                        // Option bits stay set only if both the file and this instance set them
                        int modeMask = 0x3f;
                        // Bits above 0x3f are kept from the file. Example: stored low bits 0x05
                        // and instance bits 0x04 give 0x04.
                        info.mode = (info.mode & ~modeMask)
                            | (info.mode & m_mode & modeMask);
                        info.lockType = LOCK_TYPE_FILE_LOCK;
                        // Copies the merged bits into m_mode, which can switch m_lockEnabled,
                        // while keeping this instance's start-header bit.
                        updateMode(info.mode);
                    }
                }
            }
            info.osSpecificFlags
                = info.osSpecificFlags & ~OSSPECIFICFLAG_HPUX_64BITMMAP;

            // With create-at-once, every file from 1 to cycle is made before the current one is
            // mapped; otherwise openTraceFile creates each file when it is first reached.
            if (info.isCreateAtOnceMode()) {
                if (managerInit) {
                    // A new record is first saved with all mode bits set (-1) while the files are
                    // created; its real mode is set afterward.
                    info.mode = -1;
                    saveManagementInfo(info, true);
                    info.mode = originalMode;
                }

                errcode = createTraceFiles(
                    info.cycle, info.size, info.isInitializationMode());
                if (errcode != null) {
                    close();
                    return errcode;
                }
                if (managerInit) {
                    // Reloads the record saved above; with the stored -1 the mask gives
                    // originalMode limited to the six option bits.
                    info = loadManagementInfo();
                    info.mode = info.mode & 0x3f & originalMode;
                    updateMode(info.mode);
                }
            }

            // Maps the file at the shared index and size; the record is then saved and forced, so
            // the merged values reach the file before the lock is released.
            errcode = openTraceFile(
                info.index, info.size, info.isInitializationMode());
            if (errcode != null) {
                close();
                return errcode;
            }

            saveManagementInfo(info, true);

            // Tested on m_mode, whose start-header bit updateMode never takes from the shared
            // record, so this choice is per instance. The private write is used with false so no
            // file header is added, and because m_isOpened is still false, which the public write
            // rejects.
            if ((m_mode & Hntrlib.HNTR_NOT_OUTPUT_START_HEADER)
                == 0) {
                errcode = write(m_headerGenerator.generateStartHeader(
                    cycle, size, originalMode), false);
                if (errcode != null) {
                    close();
                    return errcode;
                }
            }

        } finally {
            // Runs on every exit, including error returns; after close the lock is already void
            // along with the channel, and unlock only clears the field.
            unlock();
        }
        m_isOpened = true;

        return null;
    }

    /**
     * Releases the trace mapping, then the management file, and returns the last error; it is also
     * the cleanup path of a failed open, so it copes with fields that were never set.
     */
    public synchronized HntrErrCode close() {

        // Cleared first so write and backup reject calls even if closing fails.
        m_isOpened = false;

        // A close error from the management file replaces one from the trace file.
        HntrErrCode errcode = closeTraceFile();

        if (m_managerFile != null) {
            try {
                // Closing the file also closes its channel, which releases any FileLock still
                // held; the mapping itself lives on until collected, so the fields are only
                // nulled.
                m_managerFile.close();
                if (m_managerPath != null) {
                    try {
                        // Best effort: failures to set the time are ignored.
                        m_managerPath.setLastModified(
                            System.currentTimeMillis());
                    } catch (Throwable t) {
                    }
                }
            } catch (IOException e) {
                errcode = new HntrErrCode("",
                                          HntrErrCode.cs_errPos[3],
                                          0,
                                          HntrErrCode.E_FILE_CLOSE);
            } finally {
                m_managerFile = null;
                m_managerChannel = null;
                m_managerMap = null;
                m_managerPath = null;
            }
        }
        return errcode;
    }



    /**
     * Appends one record under the lock; the file header is added at the start of each file when
     * the mode asks for it.
     */
    public synchronized HntrErrCode write(byte[] buf) {
        if (!m_isOpened) {
            return new HntrErrCode("",
                                   HntrErrCode.cs_errPos[11],
                                   0,
                                   HntrErrCode.E_ILLEGAL_CALL);
        }

        return write(buf, true);

    }

    private HntrErrCode write(byte[] buf, boolean writeStartCode) {

        try {
            ManagementInfo info;
            HntrErrCode errcode;

            // Lock again if the shared mode has just enabled locking
            boolean prevLocked;
            // Repeats only when the reload switched locking from off to on, because that reload
            // ran unlocked; the next pass takes the lock and reads again. A switch from on to off
            // keeps the lock until the finally releases it.
            do {
                errcode = lock();
                if (errcode != null) {
                    return errcode;
                }

                info = loadManagementInfo();
                prevLocked = m_lockEnabled;
                updateMode(info.mode);
            } while (!prevLocked && m_lockEnabled);

            // Stays empty unless a file header is due, so the room test below counts only the
            // record and the end indicator.
            byte[] startCode = new byte[0];
            byte[] endCode
                = m_headerGenerator.generateEndOfTraceIndicator();

            if (!isValidManagementInfo(info)) {
                resetManagementInfo(info);
                saveManagementInfo(info, true);
            }
            if (0 == info.offset && writeStartCode
                && info.isFileHeaderOutputMode()) {
                startCode = m_headerGenerator.generateFileHeader();
            } else if (info.offset > info.size - (startCode.length
                                                  + buf.length
                                                  + endCode.length)) {
                if (0 != info.offset) {
                    // Wraps from cycle back to 1: with cycle 3, index 3 becomes 3 % 3 + 1 = 1 and
                    // index 1 becomes 2. Old bytes of the reused file beyond the new data are not
                    // cleared.
                    info.index = info.index % info.cycle + 1;
                    info.offset = 0;
                }

                if (writeStartCode && info.isFileHeaderOutputMode()) {
                    startCode = m_headerGenerator.generateFileHeader();
                }
            }

            // Remaps when the rotation or another writer changed the index, when the shared size
            // changed, or when the mapping cannot hold this record. Example: size 1000 and a
            // 1500-byte total at offset 0 map 1500 bytes; m_traceSize then differs from info.size,
            // so the next write remaps.
            if (info.index != m_traceIndex || info.size != m_traceSize
                || m_traceSize < (startCode.length + buf.length
                                  + endCode.length)) {

                int fileSize = Math.max(
                    info.size,
                    startCode.length
                    + buf.length
                    + endCode.length);

                errcode = closeTraceFile();
                if (errcode != null) {

                    return errcode;
                }

                errcode = openTraceFile(
                    info.index, fileSize, info.isInitializationMode());
                if (errcode != null) {

                    return errcode;
                }
            }

            // The offset moves past the file header and record but not the end indicator, so the
            // next record starts on top of the indicator.
            int start = info.offset;

            info.offset += buf.length + startCode.length;

            // Saved before the bytes are put, and not forced; the trace data stays in the mapping
            // until flush, closeTraceFile or the system writes it out.
            saveManagementInfo(info);

            // Absolute position in the mapping; the puts below advance from there.
            m_traceMap.position(start);

            if (startCode.length != 0) {

                m_traceMap.put(startCode);
            }
            m_traceMap.put(buf);

            m_traceMap.put(endCode);

        } finally {
            // Released on every path, including the early error returns in the try.
            unlock();
        }

        return null;
    }






    /**
     * Forces pending changes of the trace mapping to disk; the management mapping is forced only
     * through saveManagementInfo with flush true.
     */
    public synchronized void flush() {
        if (null != m_traceFile && null != m_traceMap) {
            m_traceMap.force();
        }
    }

    /**
     * Opens and maps trace file index for size bytes and records the index; it refuses while a
     * trace file is open, so callers close the current one first.
     */
    private HntrErrCode openTraceFile(int index, int size,
                                      boolean initOption) {
        if (m_traceFile != null) {
            return new HntrErrCode("",
                                   HntrErrCode.cs_errPos[18],
                                   0,
                                   HntrErrCode.E_UNEXPECTED);
        }
        // Touching the time makes this file the newest for getLatestTraceFileIndex, which picks
        // the index when the record has to be rebuilt; for a file not yet created the result is
        // ignored.
        m_tracePath = new File(m_basePath + index + ".log");
        try {
            m_tracePath.setLastModified(System.currentTimeMillis());
        } catch (Throwable t) {
        }

        try {
            m_traceFile = new RandomAccessFile(m_tracePath, "rw");
        } catch (FileNotFoundException e) {
            return new HntrErrCode("",
                                   HntrErrCode.cs_errPos[2],
                                   0,
                                   HntrErrCode.E_FILE_OPEN);
        }

        // Space padding up to size happens only with the initialization option; otherwise the
        // READ_WRITE mapping extends the file with unspecified content.
        if (initOption && m_tracePath.length() < size) {
            HntrErrCode errcode;
            errcode = initTraceFile(m_traceFile, size);
            if (errcode != null) {
                closeTraceFile();
                return errcode;
            }
        }
        m_traceChannel = m_traceFile.getChannel();

        try {
            // Nulled so a failed map is seen below; both exception types fall through to a single
            // retry.
            m_traceMap = null;
            m_traceSize = size;
            m_traceMap = m_traceChannel.map(
                FileChannel.MapMode.READ_WRITE, 0, size);
        } catch (NonWritableChannelException e) {
        } catch (IOException e) {
        }

        if (m_traceMap == null) {

            // Retry once after letting stale mappings be collected
            try {
                // System.gc only requests collection; if the second map also fails, the file is
                // closed and the error returned.
                System.gc();
                m_traceSize = size;
                m_traceMap = m_traceChannel.map(
                    FileChannel.MapMode.READ_WRITE, 0, size);
            } catch (NonWritableChannelException e1) {
                closeTraceFile();
                return new HntrErrCode("",
                                       HntrErrCode.cs_errPos[7],
                                       0,
                                       HntrErrCode.E_FILE_MAP_TO_MEMORY);
            } catch (IOException e1) {
                closeTraceFile();
                return new HntrErrCode("",
                                       HntrErrCode.cs_errPos[7],
                                       0,
                                       HntrErrCode.E_FILE_MAP_TO_MEMORY);
            }
        }

        // Set only on success; a failed open leaves -1, so the next write tries to open again.
        m_traceIndex = index;

        return null;
    }

    /**
     * Flushes, closes and touches the current trace file, then clears the trace fields even if
     * close fails, so openTraceFile can run again; m_traceSize is kept.
     */
    private HntrErrCode closeTraceFile() {
        if (m_traceFile != null) {
            try {
                flush();

                m_traceFile.close();
                if (m_tracePath != null) {
                    try {
                        m_tracePath.setLastModified(
                            System.currentTimeMillis());
                    } catch (Throwable t) {
                    }
                }
            } catch (IOException e) {
                return new HntrErrCode("",
                                       HntrErrCode.cs_errPos[3],
                                       0,
                                       HntrErrCode.E_FILE_CLOSE);
            } finally {
                m_traceFile = null;
                m_traceChannel = null;
                m_traceMap = null;
                m_tracePath = null;
                m_traceIndex = -1;
            }
        }
        return null;
    }

    /**
     * Makes each file from 1 to cycle that is missing, or shorter than size when initOption is
     * set. A new file first gets the end-of-trace indicator, so it starts like a file whose write
     * offset is 0, and padding then extends it with spaces.
     */
    private HntrErrCode createTraceFiles(int cycle, int size,
                                         boolean initOption) {
        for (int i = 1; i <= cycle; i++) {
            File path = new File(m_basePath + i + ".log");
            // Existing files that are long enough, or any existing file without initOption, are
            // left untouched.
            if (!path.exists() || (initOption && path.length() < size)) {

                boolean isNewfile = !path.exists();
                RandomAccessFile rFile;
                try {
                    rFile = new RandomAccessFile(path, "rw");
                } catch (FileNotFoundException e) {
                    return new HntrErrCode("",
                                           HntrErrCode.cs_errPos[2],
                                           0,
                                           HntrErrCode.E_FILE_OPEN);
                }

                try {
                    if (isNewfile) {
                        rFile.write(m_headerGenerator
                                    .generateEndOfTraceIndicator());
                    }
                    if (initOption && rFile.length() < size) {
                        HntrErrCode errcode = initTraceFile(rFile, size);
                        if (errcode != null) {
                            return errcode;
                        }
                    }
                } catch (IOException e) {
                    return new HntrErrCode("",
                                           HntrErrCode.cs_errPos[4],
                                           0,
                                           HntrErrCode.E_FILE_WRITE);
                } finally {
                    try {

                        rFile.close();
                    } catch (IOException e) {
                        return
                            new HntrErrCode("",
                                            HntrErrCode.cs_errPos[3],
                                            0,
                                            HntrErrCode.E_FILE_CLOSE);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Appends spaces from the current end until the file is size bytes long; a file already that
     * long is left alone. Example: length 0 and size 10000 give two 4096-byte writes (8192) and
     * one of 1808.
     */
    private HntrErrCode initTraceFile(RandomAccessFile rFile, int size) {

        byte[] buf = new byte[4096];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = ' ';
        }

        long length;
        try {
            length = rFile.length();
            if (size <= length) {

                return null;
            }

            rFile.seek(length);
        } catch (IOException e) {
            return new HntrErrCode("",
                                   HntrErrCode.cs_errPos[14],
                                   0,
                                   HntrErrCode.E_FILE_SEEK);
        }

        try {
            while (size - length >= buf.length) {
                rFile.write(buf);
                length += buf.length;
            }

            if (size - length > 0) {
                // The cast stays in range because the remainder is below 4096.
                rFile.write(buf, 0, (int) (size - length));
            }
        } catch (IOException e) {
            return new HntrErrCode("",
                                   HntrErrCode.cs_errPos[4],
                                   0,
                                   HntrErrCode.E_FILE_WRITE);
        }

        return null;
    }

    /**
     * Writes one backup file joining the trace files in write order. Option 0x00 holds the lock
     * for the whole copy; with 0x10 the copy works from the record read before the lock was
     * released, while writers may go on.
     */
    public synchronized HntrErrCode backup(String backupFile,
                                           int backupOption) {
        if (!m_isOpened) {
            return new HntrErrCode("",
                                   HntrErrCode.cs_errPos[11],
                                   0,
                                   HntrErrCode.E_ILLEGAL_CALL);
        }
        if (backupOption != 0x00
            && backupOption != 0x10) {
            return new HntrErrCode("",
                                   HntrErrCode.cs_errPos[1],
                                   0,
                                   HntrErrCode.E_INVALID_ARGS);
        }

        FileOutputStream sendFile = null;
        FileInputStream logFile = null;
        HntrEofTerminatedInputStream archiveFile = null;
        try {
            ManagementInfo info;
            HntrErrCode errcode;

            boolean prevLocked;
            // Same lock loop as in write.
            do {
                errcode = lock();
                if (errcode != null) {
                    return errcode;
                }

                info = loadManagementInfo();
                prevLocked = m_lockEnabled;
                updateMode(info.mode);
            } while (!prevLocked && m_lockEnabled);

            // 0x10 copies the files without holding the lock
            if (backupOption == 0x10) {
                errcode = unlock();
                if (errcode != null) {
                    return errcode;
                }
            }

            // Unlike write, the rebuilt record is not saved; it only drives this copy.
            if (!isValidManagementInfo(info)) {
                resetManagementInfo(info);
            }

            String target;

            target = backupFile.replace('/', File.separatorChar);
            // A trailing separator names a directory, which is rejected; the target must be a file
            // path.
            if (target.endsWith(File.separator)) {
                return new HntrErrCode(
                    "",
                    HntrErrCode.cs_errPos[1],
                    0,
                    HntrErrCode.E_INVALID_ARGS);
            }
            File formattedPath = (new File(target)).getAbsoluteFile();
            File formattedDir = formattedPath.getParentFile();

            // An existing file is deleted and replaced, an existing directory is rejected, and
            // missing parent directories are created.
            if (!formattedPath.isDirectory()) {
                if (formattedPath.exists()) {
                    if (!formattedPath.delete()) {
                        return new HntrErrCode(
                            "",
                            "Failed at deleting a backup file",
                            0,
                            HntrErrCode.E_FILE_DELETE);
                    }
                } else if (formattedDir == null) {
                    return new HntrErrCode(
                        "",
                        HntrErrCode.cs_errPos[1],
                        0,
                        HntrErrCode.E_INVALID_ARGS);
                } else if (!formattedDir.exists()
                           && !formattedDir.mkdirs()) {
                    return new HntrErrCode(
                        "",
                        HntrErrCode.cs_errPos[21],
                        0,
                        HntrErrCode.E_MAKE_DIR);
                }
            } else {
                return new HntrErrCode(
                    "",
                    HntrErrCode.cs_errPos[1],
                    0,
                    HntrErrCode.E_INVALID_ARGS);
            }
            sendFile = new FileOutputStream(formattedPath);

            byte[] tmpbuf = new byte[4096];

            // Copy the older files, oldest first, then the current one
            info.index = info.index % info.cycle + 1;
            for (int i = 0; i < info.cycle - 1; i++) {
                File archivePath = new File(m_basePath
                                            + info.index + ".log");
                info.index = info.index % info.cycle + 1;
                if (!archivePath.isFile() || !archivePath.canRead()) {
                    continue;
                }
                int offset;

                archiveFile
                    = new HntrEofTerminatedInputStream(
                        new FileInputStream(archivePath));

                while ((offset = archiveFile.read(tmpbuf)) > 0) {
                    sendFile.write(tmpbuf, 0, offset);
                }

                archiveFile.close();
                archiveFile = null;
            }

            // The current file is read directly and cut at the saved offset. Example: offset 5000
            // with 4096-byte reads writes the first read whole; the second would reach 8192 >
            // 5000, so only 904 of its bytes are written.
            File logPath = new File(m_basePath + info.index + ".log");
            if (logPath.isFile() && logPath.canRead()) {
                int offset;

                logFile = new FileInputStream(logPath);
                int fileSize = 0;
                while ((offset = logFile.read(tmpbuf)) > 0) {
                    if (fileSize + offset > info.offset) {
                        sendFile.write(tmpbuf,
                                       0,
                                       info.offset - fileSize);
                        break;
                    }
                    fileSize += offset;
                    sendFile.write(tmpbuf, 0, offset);
                }

                logFile.close();
                logFile = null;
            }

            // Closed and nulled here so the finally does not close it again; the finally's unlock
            // does nothing for 0x10, whose lock is already gone.
            sendFile.close();
            sendFile = null;

            return null;
        } catch (IOException e) {
            // Any I/O failure is returned with its message as E_UNEXPECTED.
            return new HntrErrCode("",
                                   e.getMessage(),
                                   0,
                                   HntrErrCode.E_UNEXPECTED);
        } finally {
            unlock();

            HntrErrCode closeErrcode = null;
            if (sendFile != null) {
                try {
                    sendFile.close();
                } catch (IOException e1) {

                    closeErrcode
                        = new HntrErrCode("",
                                          e1.getMessage(),
                                          0,
                                          HntrErrCode.E_UNEXPECTED);
                }
            }
            if (logFile != null) {
                try {
                    logFile.close();
                } catch (IOException e1) {

                    closeErrcode
                        = new HntrErrCode("",
                                          e1.getMessage(),
                                          0,
                                          HntrErrCode.E_UNEXPECTED);
                }
            }
            if (archiveFile != null) {
                try {
                    archiveFile.close();
                } catch (IOException e1) {

                    closeErrcode
                        = new HntrErrCode("",
                                          e1.getMessage(),
                                          0,
                                          HntrErrCode.E_UNEXPECTED);
                }
            }
            // A close failure replaces the method's result, including success; the last failing
            // stream wins.
            if (closeErrcode != null) {
                return closeErrcode;
            }
        }
    }

    /**
     * Returns the index of the most recently modified trace file among 1 to m_backupFileCycle, or
     * -1 when none exists; because the test is >=, equal times favour the higher index.
     */
    private int getLatestTraceFileIndex() {

        int latest;

        try {
            latest = -1;

            long latestModifyTime = Long.MIN_VALUE;
            for (int i = 1; i <= m_backupFileCycle; i++) {
                File file = new File(m_basePath + i + ".log");
                try {
                    if (file.isFile()
                        && file.lastModified() >= latestModifyTime) {
                        latest = i;
                        latestModifyTime = file.lastModified();
                    }
                } catch (SecurityException se) {
                }
            }
        } catch (Throwable t) {
            latest = -1;
        }

        return latest;
    }

    /**
     * Counts the bytes HntrEofTerminatedInputStream yields from file index; resetManagementInfo
     * uses the count as the write offset. Any I/O error, a missing file included, gives 0.
     */
    private int getPosOfEOF(int index) {
        HntrEofTerminatedInputStream inStream = null;
        try {
            inStream = new HntrEofTerminatedInputStream(
                new FileInputStream(m_basePath + index + ".log"));
            byte buf[] = new byte[4096];

            int total = 0;

            int tmp;
            while ((tmp = inStream.read(buf)) > 0) {
                total += tmp;
            }
            return total;
        } catch (IOException e) {
            return 0;
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    return 0;
                }
            }
        }
    }

    /**
     * Takes an exclusive lock on the whole management file with tryLock, so it never blocks; it
     * returns null at once when locking is off or a valid lock is already held.
     */
    private synchronized HntrErrCode lock() {
        if (!m_lockEnabled) {
            return null;
        }

        if (m_lock != null && m_lock.isValid()) {

            return null;
        }

        try {
            // tryLock returns null while another process holds the lock;
            // OverlappingFileLockException means an overlapping lock is already held within this
            // JVM.
            m_lock = m_managerChannel.tryLock();
            if (m_lock != null && m_lock.isValid()) {

                return null;
            }
        } catch (ClosedChannelException e) {
            return new HntrErrCode("",
                                   HntrErrCode.cs_errPos[22],
                                   0,
                                   HntrErrCode.E_INTER_PROCESS_LOCK);
        } catch (OverlappingFileLockException e) {

            return new HntrErrCode("",
                                   HntrErrCode.cs_errPos[22],
                                   0,
                                   HntrErrCode.E_INTER_PROCESS_LOCK);
        } catch (IOException e) {

            return new HntrErrCode("",
                                   HntrErrCode.cs_errPos[22],
                                   0,
                                   HntrErrCode.E_INTER_PROCESS_LOCK);
        }

        // Up to m_lockRetryTimes attempts in all, the first included. With the defaults of 20 and
        // 1 ms there are at most 19 sleeps of about 1 ms before E_INTER_PROCESS_LOCK is returned.
        int loopCount = 1;
        while (loopCount < m_lockRetryTimes) {
            try {
                try {
                    Thread.sleep(m_lockRetryInterval);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers can still see it.
                    Thread.currentThread().interrupt();
                    return new HntrErrCode("",
                                           HntrErrCode.cs_errPos[22],
                                           0,
                                           HntrErrCode.E_INTER_PROCESS_LOCK);
                }
                m_lock = m_managerChannel.tryLock();
                if (m_lock != null && m_lock.isValid()) {

                    return null;
                }
            } catch (ClosedChannelException e) {

                return new HntrErrCode("",
                                       HntrErrCode.cs_errPos[22],
                                       0,
                                       HntrErrCode.E_INTER_PROCESS_LOCK);
            } catch (OverlappingFileLockException e) {

                return new HntrErrCode("",
                                       HntrErrCode.cs_errPos[22],
                                       0,
                                       HntrErrCode.E_INTER_PROCESS_LOCK);
            } catch (IOException e) {

                return new HntrErrCode("",
                                       HntrErrCode.cs_errPos[22],
                                       0,
                                       HntrErrCode.E_INTER_PROCESS_LOCK);
            }
            loopCount++;
        }

        return new HntrErrCode("",
                               HntrErrCode.cs_errPos[22],
                               0,
                               HntrErrCode.E_INTER_PROCESS_LOCK);
    }

    /**
     * Releases the lock if one is held and valid; if release fails, m_lock stays set and the error
     * is returned.
     */
    private synchronized HntrErrCode unlock() {

        if (m_lock != null && m_lock.isValid()) {
            try {
                m_lock.release();
            } catch (ClosedChannelException e) {
                return new HntrErrCode("",
                                       HntrErrCode.cs_errPos[22],
                                       0,
                                       HntrErrCode.E_INTER_PROCESS_LOCK);
            } catch (IOException e) {
                return new HntrErrCode("",
                                       HntrErrCode.cs_errPos[22],
                                       0,
                                       HntrErrCode.E_INTER_PROCESS_LOCK);
            }
        }

        // Also clears a lock that is already invalid, such as one voided by closing the channel.
        m_lock = null;

        return null;
    }

    public long getLockSleepTime() {

        return m_lockRetryInterval;
    }

    public synchronized void setLockSleepTime(long milliTime) {

        // Negative values become 0, so attempts follow each other without a pause.
        m_lockRetryInterval = Math.max(milliTime, 0);
    }

    public int getLockRetryTimes() {

        return m_lockRetryTimes;
    }

    public synchronized void setLockRetryTimes(int numbers) {

        // Values below 1 become 1: a single attempt with no retry.
        m_lockRetryTimes = Math.max(numbers, 1);
    }

    /**
     * Accepts only the six option bits and only while closed; open later intersects them with the
     * shared mode.
     */
    public synchronized HntrErrCode setMode(int mode) {
        if (m_isOpened) {
            return new HntrErrCode("",
                                   "Can't change the mode with the logging running.",
                                   0,
                                   HntrErrCode.E_ILLEGAL_CALL);
        }

        int modeMask = 0x3f;

        // Example: 0x40 is rejected, 0x21 is accepted.
        if ((mode & ~modeMask) != 0) {
            return new HntrErrCode("",
                                   HntrErrCode.cs_errPos[1],
                                   0,
                                   HntrErrCode.E_INVALID_ARGS);
        }

        m_mode = mode;
        updateMode(m_mode);

        return null;
    }

    // The start-header bit always keeps this instance's own setting
    private void updateMode(int mode) {
        // All bits but the start-header bit come from mode; m_lockEnabled then follows the
        // resulting no-exclusion bit.
        m_mode = (mode & ~Hntrlib.HNTR_NOT_OUTPUT_START_HEADER)
            | (m_mode & Hntrlib.HNTR_NOT_OUTPUT_START_HEADER);
        m_lockEnabled = (m_mode
                         & Hntrlib.HNTR_NO_EXCLUSION) == 0;
    }

    public int getMode() {

        return m_mode;
    }

    private boolean isValidManagementInfo(ManagementInfo info) {
        // Checks the magic, index within 1 to cycle, cycle and size within the Hntrlib limits, and
        // a non-negative offset; bom, mode, lockType and the reserved words are not checked. A
        // zero-filled new record fails on the magic.
        return isValidMagic(info.magic)
            && (1 <= info.index && info.index <= info.cycle)
            && (Hntrlib.MIN_ROTATION_CYCLE <= info.cycle
                && info.cycle <= Hntrlib.MAX_ROTATION_CYCLE)
            && (0 <= info.offset)
            && (Hntrlib.MIN_FILE_SIZE <= info.size
                && info.size <= Hntrlib.MAX_FILE_SIZE);
    }

    /**
     * Rebuilds the record from this instance's cycle, size and mode and from the files on disk:
     * the most recently modified trace file becomes the index, and the write offset is where
     * getPosOfEOF finds its content ends. With no such file it starts at file 1, offset 0.
     */
    private void resetManagementInfo(ManagementInfo info) {
        info.magic = cs_magic;
        info.bom = MANAGEMENT_FILE_BOM;
        info.cycle = m_backupFileCycle;
        info.size = m_backupFileSize;

        info.index = getLatestTraceFileIndex();
        if (1 <= info.index && info.index <= info.cycle) {
            info.offset = getPosOfEOF(info.index);
        } else {
            info.index = 1;
            info.offset = 0;
        }

        info.mode = m_mode;
        info.lockType = LOCK_TYPE_FILE_LOCK;
        info.osSpecificFlags = 0;

        info.reserved = new int[MANAGEMENT_FILE_RESERVED_WORDS];
        for (int i = 0; i < info.reserved.length; i++) {
            info.reserved[i] = 0;
        }
    }

    private boolean isValidMagic(byte[] magic) {
        // The length check keeps the loop index within magic's bounds.
        if (magic.length != cs_magic.length) {
            return false;
        }

        for (int i = 0; i < cs_magic.length; i++) {
            if (magic[i] != cs_magic[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads the record with absolute getInt calls at fixed byte offsets in the buffer's default
     * big-endian order; only the magic and reserved words use the buffer position. Offset sits at
     * 16 and index at 20, unlike the field order of the class.
     */
    private ManagementInfo loadManagementInfo() {
        ManagementInfo info = new ManagementInfo();
        info.magic = new byte[cs_magic.length];
        m_managerMap.position(0);
        m_managerMap.get(info.magic);
        info.bom = m_managerMap.getInt(4);
        info.size = m_managerMap.getInt(8);
        info.cycle = m_managerMap.getInt(12);
        info.offset = m_managerMap.getInt(16);
        info.index = m_managerMap.getInt(20);
        info.mode = m_managerMap.getInt(24);
        info.lockType = m_managerMap.getInt(28);
        info.osSpecificFlags = m_managerMap.getInt(32);
        info.reserved = new int[MANAGEMENT_FILE_RESERVED_WORDS];
        m_managerMap.position(36);
        for (int i = 0; i < info.reserved.length; i++) {
            info.reserved[i] = m_managerMap.getInt();
        }
        return info;
    }

    /**
     * The flush variant also forces the mapped record to disk; open uses it, while write saves
     * without forcing.
     */
    private void saveManagementInfo(ManagementInfo info, boolean flush) {
        saveManagementInfo(info);
        if (flush) {
            m_managerMap.force();
        }
    }

    /**
     * Writes at the same offsets loadManagementInfo reads, and makes the saved cycle and size this
     * instance's defaults for resetManagementInfo and getLatestTraceFileIndex.
     */
    private void saveManagementInfo(ManagementInfo info) {
        m_managerMap.position(0);
        m_managerMap.put(info.magic);
        m_managerMap.putInt(4, info.bom);
        m_managerMap.putInt(8, info.size);
        m_managerMap.putInt(12, info.cycle);
        m_managerMap.putInt(16, info.offset);
        m_managerMap.putInt(20, info.index);
        m_managerMap.putInt(24, info.mode);
        m_managerMap.putInt(28, info.lockType);
        m_managerMap.putInt(32, info.osSpecificFlags);
        m_managerMap.position(36);
        for (int i = 0; i < info.reserved.length; i++) {
            m_managerMap.putInt(info.reserved[i]);
        }
        m_backupFileCycle = info.cycle;
        m_backupFileSize = info.size;
    }
}
