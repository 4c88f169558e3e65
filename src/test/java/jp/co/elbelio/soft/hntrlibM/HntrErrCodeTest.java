/*
 * Checks how HntrErrCode splits a native return code into API id, native error code and errno, and
 * maps that code to a position message and a Java error code.
 */
package jp.co.elbelio.soft.hntrlibM;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HntrErrCodeTest {

	@Test
	void nativeReturnCodeMapsToPositionAndJavaCode() {
		// (14 << 24) | 22 puts API id 14 in the top byte and native code 22 in the low bits; errno
		// 5 is kept as given.
		HntrErrCode ec = new HntrErrCode((14 << 24) | 22, 5);
		assertEquals(14, ec.getJniApiId());
		assertEquals(22, ec.getJniErrCode());
		assertEquals(5, ec.getJniErrno());
		assertEquals("Failed at interprocess locking.", ec.getErrPosInfo());
		assertEquals(HntrErrCode.E_INTER_PROCESS_LOCK, ec.getErrorCode());
		ec.setPosAndCode(HntrErrCode.JNI_E_LOCK_INIT, 0);
		assertEquals("Failed to initialize a lock object.", ec.getErrPosInfo());
		assertEquals(HntrErrCode.E_UNEXPECTED, ec.getErrorCode());
		ec.setPosAndCode(HntrErrCode.JNI_E_NOT_IMPLEMENTED, 0);
		assertEquals(HntrErrCode.E_NOT_IMPLEMENTED, ec.getErrorCode());
	}

	@Test
	void unknownAndExceptionCodesAreUnexpected() {
		HntrErrCode ec = new HntrErrCode(31, 0);
		assertEquals("Unexpected error is occurred.", ec.getErrPosInfo());
		assertEquals(HntrErrCode.E_UNEXPECTED, ec.getErrorCode());
		// A negative code counts as unexpected, and the errno given with it is reset to 0.
		ec.setPosAndCode(-1, 5);
		assertEquals("Unexpected error is occurred.", ec.getErrPosInfo());
		assertEquals(HntrErrCode.E_UNEXPECTED, ec.getErrorCode());
		assertEquals(-1, ec.getJniErrCode());
		assertEquals(0, ec.getJniErrno());
	}
}
