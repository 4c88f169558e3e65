/*
 * Runs one trace session with the HntrTrace implementation named by the first argument, writing
 * each argument after the second as an info message, then backing up and ending the trace; "done"
 * prints only if every call returned null.
 */
import jp.co.elbelio.soft.hntrlibM.HntrEmptyTrace;
import jp.co.elbelio.soft.hntrlibM.HntrErrCode;
import jp.co.elbelio.soft.hntrlibM.HntrJniTrace;
import jp.co.elbelio.soft.hntrlibM.HntrPureTrace;
import jp.co.elbelio.soft.hntrlibM.HntrTrace;
import jp.co.elbelio.soft.hntrlibM.Hntrlib;

/**
 * Usage: TraceExample pure|jni|empty baseName message...
 */
public class TraceExample {

	public static void main(String[] args) {
		HntrTrace trace;
		// Any first argument other than jni or empty selects the pure implementation.
		if (args[0].equals("jni")) {
			trace = new HntrJniTrace();
		} else if (args[0].equals("empty")) {
			trace = new HntrEmptyTrace();
		} else {
			trace = new HntrPureTrace();
		}
		// The &= operator does not short-circuit, so later steps still run after an earlier
		// failure.
		boolean ok = true;
		trace.setLogLevel(Hntrlib.LV_INFO);
		ok &= report(trace.startTrace("EXAMPLE", args[1], 3, 65536));
		for (int i = 2; i < args.length; i++) {
			ok &= report(trace.putWithId(Hntrlib.LV_INFO, "TraceExample", args[i]));
		}
		ok &= report(trace.traceBackup(args[1] + "_backup.log"));
		ok &= report(trace.endTrace());
		if (ok) {
			System.out.println("done");
		}
	}

	private static boolean report(HntrErrCode ec) {
		if (ec != null) {
			System.out.println(ec.getApiName() + ": " + ec.getErrPosInfo());
		}
		return ec == null;
	}
}
