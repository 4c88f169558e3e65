package jp.co.elbelio.soft.hntrlibM;

/**
 * Holds only constants, which implementing classes can use without qualification.
 */
public interface Hntrlib {

	/**
	 * Trace level that turns all traces off
	 */
	public static final int TRACE_OFF = -1;

	/**
	 * TRACE_OFF (-1) lies below every level here, including LV_ERROR (0).
	 */
	public static final int LV_ERROR = 0;
	public static final int LV_WARN = 10;
	public static final int LV_CAUTION = 20;
	public static final int LV_INFO = 30;
	public static final int LV_MAX = 1000;

	/**
	 * These reuse the numbers of LV_ERROR to LV_INFO, so LV_10 equals LV_WARN and LV_30 equals
	 * LV_INFO.
	 */
	public static final int LV_0 = 0;
	public static final int LV_10 = 10;
	public static final int LV_20 = 20;
	public static final int LV_30 = 30;
	public static final int LV_40 = 40;
	public static final int LV_50 = 50;
	public static final int LV_100 = 100;

	/**
	 * A separate 0 to 6 scale with a step of 1. It shares a value with the LV_ numbers only at 0.
	 */
	public static final int EMERGENCY = 0;
	public static final int ALERT = 1;
	public static final int CRITICAL = 2;
	public static final int APP_ERROR = 3;
	public static final int WARNING = 4;
	public static final int NOTICE = 5;
	public static final int INFORMATION = 6;

	/**
	 * Log output file type. One of the following values can be set:
	 * <p>
	 * HNTR_FIXED_FILE	   = A fixed size trace output file is created.<br>
	 * HNTR_EXTENSIBLE_FILE = An extensible size trace output file is created.
	 * 
	 */
	public static final int HNTR_FIXED_FILE = 0x0000;
	/**
	 * Each non-default option is its own bit (0x01, 0x02, 0x04, 0x08, 0x10, 0x20), so options
	 * combine with bitwise OR. A zero-valued constant is what a clear bit means.
	 */
	public static final int HNTR_EXTENSIBLE_FILE = 0x0001;

	/**
	 * Specify whether tracefile is initialized.
	 * <p>
	 * HNTR_INITIALIZE_FILE	= Initializes tracefile<br>
	 * HNTR_NOT_INITIALIZE_FILE	= Does not initialize tracefile
	 */
	public static final int HNTR_INITIALIZE_FILE = 0x0000;
	public static final int HNTR_NOT_INITIALIZE_FILE = 0x0002;

	/**
	 * Specifiy whether files are created at one time.
	 * <p>
	 * HNTR_CREATE_FILES_AT_ONCE = Create all files at once when data is output.<BR>
	 * HNTR_CREATE_FILES_ON_DEMAND: Create a file at the time of swapping output
	 * file as necessary.
	 */
	public static final int HNTR_CREATE_FILES_AT_ONCE = 0x0000;
	public static final int HNTR_CREATE_FILES_ON_DEMAND = 0x0004;

	/**
	 * Specifiy whether output file header is output.
	 * <p>
	 * HNTR_OUTPUT_FILE_HEADER = Output header output is specified.<BR>
	 * HNTR_NOT_OUTPUT_FILE_HEADER = No header output is specified.
	 */
	public static final int HNTR_OUTPUT_FILE_HEADER = 0x0000;
	public static final int HNTR_NOT_OUTPUT_FILE_HEADER = 0x0008;

	/**
	 * Specifiy whether an message that started traceFile is to be outputted or
	 * not.
	 * <p>
	 * HNTR_OUTPUT_START_HEADER = Start message is outputted.<BR>
	 * HNTR_NOT_OUTPUT_START_HEADER = Start message is not outputted.
	 */
	public static final int HNTR_OUTPUT_START_HEADER = 0x0000;
	/**
	 * Bit values do not follow declaration order: 0x0010 belongs to HNTR_NO_EXCLUSION below.
	 */
	public static final int HNTR_NOT_OUTPUT_START_HEADER = 0x0020;

	/**
	 * Specifiy whether trace output is performed across processes.
	 * <p>
	 * HNTR_EXCLUSION = Exclusion is performed and output across processes is
	 * possible.<BR>
	 * HNTR_NO_EXCLUSION = Exclusion is not performed and output across
	 * processes is disabled.
	 */
	public static final int HNTR_EXCLUSION = 0x0000;
	public static final int HNTR_NO_EXCLUSION = 0x0010;

	/**
	 * The maximum number of rotations.
	 */
	public static final int MAX_ROTATION_CYCLE = 0x40;

	/**
	 * The minimum number of rotations
	 */
	public static final int MIN_ROTATION_CYCLE = 0x01;

	/**
	 * The maximum size of a file
	 */
	public static final int MAX_FILE_SIZE = 0x1000000;

	/**
	 * The minimum size of a file
	 */
	public static final int MIN_FILE_SIZE = 0x1000;

	/**
	 * Pseudo process ID derived from the current time.
	 */
	public static final int PID = (int) System.currentTimeMillis();

}
