/*
 * Supplies encoded header and end-marker bytes for trace files to write.
 */
package jp.co.elbelio.soft.hntrlibM;

interface HntrPureTraceFileHeaderGenerator {
	
	byte[] generateStartHeader(int fileNum, int fileSize, int buffNum);

	byte[] generateFileHeader();

	byte[] generateEndOfTraceIndicator();
}
