/*
 * Wraps an InputStream and hands out its bytes one line at a time. The stream ends for good at an
 * EOF byte (0x1A) that follows a CR LF line break, with the NUL padding that UTF-16 or UTF-32 text
 * would put around it. The first read copies bytes up to the first CR and guesses the possible
 * encodings from that CR's position and the NULs before it. A stream that opens with 0x1A, with or
 * without a byte-order mark, counts as empty. Each read then runs a byte-by-byte state machine on
 * m_lastOctet and returns after a line break, a full buffer or the terminator; all state lives in
 * fields that carry across calls.
 */
package jp.co.elbelio.soft.hntrlibM;

import java.io.IOException;
import java.io.InputStream;

/**
 * 改行(CR LF)直後のEOF(0x1A)を終端とみなして読み込む入力ストリーム。
 * 改行前後のNULの数から UTF-8/UTF-16/UTF-32 のいずれかを推定する。
 *
 * Usage:
 *   byte[] buf = new byte[1024]; // 16バイト以上必要
 *   HntrEofTerminatedInputStream isNoEOF = new HntrEofTerminatedInputStream(is);
 *   int retval;
 *   while ((retval = isNoEOF.read(buf)) != -1) {
 *     // buf[0] .. buf[retval - 1] を処理する
 *   }
 *   isNoEOF.close();
 */
class HntrEofTerminatedInputStream {

    //--------------------------------------------------
    // private member constant
    //--------------------------------------------------

    private final int NUL = (0x0000);
    private final int CR    = (0x000D);
    private final int LF    = (0x000A);
    /**
     * The terminator byte. It ends the stream only right after a CR LF with matching NUL padding;
     * anywhere else it is copied as ordinary data.
     */
    private final int EOF   = (0x001A);

    //--------------------------------------------------
    // private member field
    //--------------------------------------------------

    private InputStream m_in;

    private final int TOS = 1;  // Top of the Stream
    private final int EOS = 2;  // End of the Stream

    /**
     * Starts at TOS, becomes 0 once the first read has run its encoding probe, and becomes EOS
     * when a terminator is confirmed.
     */
    private int m_state = TOS;

    /**
     * Bit flags OR-ed together in m_encoding as the set of encodings still possible; the values 1,
     * 2 and 4 match each encoding's code-unit width in bytes.
     */
    private final int UTF8  = 1;
    private final int UTF16 = 2;
    private final int UTF32 = 4;
    /**
     * Stays 0 until a CR is classified. At each CR inside a line it is set again from the lookup
     * table, then ANDed at the following LF, so after a CR LF it holds at most one flag unless the
     * break had two NULs.
     */
    private int m_encoding = 0;
    /**
     * Stream-wide count of bytes consumed across all calls. Its value mod 4 at a CR, and mod 2 or
     * 4 at an EOF, gives where that byte sits inside a code unit.
     */
    private int m_offset = 0;
    /**
     * Starts as LF so that the beginning of the stream is treated like the start of a line; -1
     * means the reader is inside a line.
     */
    private int m_lastOctet = LF;
    private int m_seqNulLen = 0;
    /**
     * NUL counts saved just before the latest CR and between that CR and its LF; the EOF tests
     * compare the padding after the LF against these.
     */
    private int m_seqNulLen_CR = 0;
    private int m_seqNulLen_LF = 0;

    //--------------------------------------------------
    // Constructors/Initializers/Finalizers
    //--------------------------------------------------

    public HntrEofTerminatedInputStream(InputStream in) {
        super();
        m_in = in;
    }

    //--------------------------------------------------
    // Public methods
    //--------------------------------------------------

    public void close() throws IOException {
        m_in.close();
    }

    public int read(byte[] buf) throws IllegalArgumentException, IOException {
        // Once a terminator has been confirmed, every call returns -1 without reading the wrapped
        // stream.
        if (m_state == EOS) {
            return -1;
        }

        // The header check below reads buf[0] to buf[7] whatever was read, so short buffers are
        // rejected up front; 16 is the enforced minimum.
        if (buf.length < 16) {
            throw new IllegalArgumentException();
        }

        // Write position in buf for this call only; m_offset keeps the stream-wide position.
        int offset = 0;
	
        // どの符号化方式を使用しているか推定する。
        // 一度だけ通る。
        if (m_state == TOS) {
            m_state = 0;

            // 最初のCRまで処理する。
            int octet;
            // Copies bytes until the first CR, a full buffer or the end of input, tracking the run
            // of NULs directly before the CR.
            while (offset < buf.length && (octet = m_in.read()) != -1) {
                buf[offset] = (byte) octet;
                if (octet == NUL) {
                    // The run is capped at 3 so that it can index the four columns of the table.
                    m_seqNulLen = Math.min(++m_seqNulLen, 3); // [0-3]
                } else if (octet == CR) {
                    m_lastOctet = octet;
                    // Rows are the CR's stream position mod 4, and columns are the NULs just
                    // before it. A CR at position 1 with no NUL before it picks row 1, column 0,
                    // which leaves only UTF8. A CR at position 3 after three NULs picks row 3,
                    // column 3, which keeps all three encodings.
                    m_encoding  = new int[][] {
                        { UTF8| UTF16| UTF32, UTF8| UTF16| UTF32, UTF8| UTF16| UTF32, UTF8| UTF16| UTF32, },
                        { UTF8              , UTF8| UTF16       , UTF8| UTF16       , UTF8| UTF16       , },
                        { UTF8| UTF16       , UTF8| UTF16       , UTF8| UTF16       , UTF8| UTF16       , },
                        { UTF8              , UTF8| UTF16       , UTF8| UTF16       , UTF8| UTF16| UTF32, }
                        }[m_offset % 4][m_seqNulLen];
                    m_seqNulLen_CR = m_seqNulLen;
                    m_seqNulLen = 0;
                    // The CR is counted here because the break skips the increments at the end of
                    // the loop.
                    offset++;
                    m_offset++;
                    break;
                } else {
                    m_seqNulLen = 0;
                }
                offset++;
                m_offset++;
            }

            // Big-endian views of the start of the buffer. Bytes past offset may not have been
            // read in this call, so each comparison below is guarded by an offset check.
            int head4bytes = (
                    (buf[0] & 0xFF) << 24 | (buf[1] & 0xFF) << 16 |
                    (buf[2] & 0xFF) <<  8 | (buf[3] & 0xFF)         );
            int next4bytes = (
                    (buf[4] & 0xFF) << 24 | (buf[5] & 0xFF) << 16 |
                    (buf[6] & 0xFF) <<  8 | (buf[7] & 0xFF)         );
            int head2bytes = (
                    (buf[0] & 0xFF) << 8  | (buf[1] & 0xFF)         );
            int head1bytes = (
                    (buf[0] & 0xFF)                                 );

            // 先頭(BOMの直後を含む)がEOFであれば空のストリームとみなす。
            if (offset >= 8 && (head4bytes == 0x0000FEFF && next4bytes == EOF || head4bytes == 0xFFFE0000 && next4bytes == 0x1A000000)
                || offset >= 4 && (head4bytes == 0xEFBBBF1A || head4bytes == 0xFEFF001A || head4bytes == 0xFFFE1A00 || head4bytes == EOF)
                || offset >= 2 && head2bytes == EOF
                || offset >= 1 && head1bytes == EOF) {
                // The stream counts as empty when it opens with 0x1A, either bare or inside NUL
                // padding, or directly after a UTF-8, UTF-16 or UTF-32 byte-order mark. The first
                // read then returns 0 and every later read returns -1.
                m_state = EOS;
                return 0;
            }
        }
        // Index in buf where the terminator sequence begins, or -1. It is reset on each call, so
        // only a candidate seen in this call shortens the result.
        int eofex = -1;
        // Holds FE or FF while the second byte of a byte-order mark after a line break is awaited.
        int bomFirstOctet = 0;
        int octet;
        while (offset < buf.length && (octet = m_in.read()) != -1) {
            buf[offset] = (byte) octet;
            if (m_lastOctet == -1 && octet == NUL) {
                m_seqNulLen = Math.min(++m_seqNulLen, 3); // [0-3]
            } else if (m_lastOctet == -1 && octet == CR) {
                m_lastOctet = octet;
                // Uses the same table as the first-CR probe; every CR inside a line works out the
                // candidate set again from scratch.
                m_encoding  = new int[][] {
                    { UTF8| UTF16| UTF32, UTF8| UTF16| UTF32, UTF8| UTF16| UTF32, UTF8| UTF16| UTF32, },
                    { UTF8              , UTF8| UTF16       , UTF8| UTF16       , UTF8| UTF16       , },
                    { UTF8| UTF16       , UTF8| UTF16       , UTF8| UTF16       , UTF8| UTF16       , },
                    { UTF8              , UTF8| UTF16       , UTF8| UTF16       , UTF8| UTF16| UTF32, }
                    }[m_offset % 4][m_seqNulLen];
                m_seqNulLen_CR = m_seqNulLen;
                m_seqNulLen = 0;
            } else if (m_lastOctet == -1) {
                // 他の任意文字列
                m_seqNulLen = 0;
            } else if (m_lastOctet == CR && octet == NUL) {
                // 後続のNUL文字
                if (++m_seqNulLen>3) { // >[0-3]
                    // More than three NULs after a CR cannot be the padding of a line break, so
                    // the reader falls back to the inside-a-line state.
                    m_lastOctet = -1;
                    m_seqNulLen = 0;
                }
            } else if (m_lastOctet != CR || octet != LF) {
                if (m_lastOctet == CR) {
                    // CRの後にLF以外の文字
                    m_lastOctet = -1;
                    m_seqNulLen = 0;
                } else if (m_lastOctet == LF && octet == NUL) {
                    // LF後のNUL文字
                    if (++m_seqNulLen>3) { // >[0-3]
                        m_lastOctet = -1;
                        m_seqNulLen = 0;
                    }
                } else if (m_lastOctet == LF && octet == 0xFE && bomFirstOctet == 0xFF) {
                    // LF後のBOM(FF FE)
                    bomFirstOctet = 0;
                } else if (m_lastOctet == LF && octet == 0xFF && bomFirstOctet == 0xFE) {
                    // LF後のBOM(FE FF)
                    bomFirstOctet = 0;
                } else if (m_lastOctet == LF && octet == 0xFE && m_seqNulLen+1 == m_seqNulLen_LF) {
                    // LF後のBOMの先頭バイト
                    m_seqNulLen = 0;
                    // A byte-order-mark lead byte is accepted where one more NUL would complete
                    // the LF's padding count. The NUL count restarts, so the EOF test still needs
                    // the full padding after the mark.
                    bomFirstOctet = octet;
                } else if (m_lastOctet == LF && octet == 0xFF && m_seqNulLen+1 == m_seqNulLen_LF) {
                    // LF後のBOMの先頭バイト
                    m_seqNulLen = 0;
                    bomFirstOctet = octet;
                } else if (m_lastOctet == LF && octet == EOF && m_seqNulLen == m_seqNulLen_LF) {
                    // LF後のEOF
                    eofex = offset;
                    m_lastOctet = EOF;
                    m_seqNulLen = 0;
                    if (m_encoding == UTF8) {
                        m_state = EOS;
                        break;
                    } else if (m_encoding == UTF16) {
                        // For UTF-16 and UTF-32, a 0x1A in the last byte of its code unit moves
                        // eofex back to the first padding NUL. Otherwise the trailing NULs decide
                        // the matter in the EOF branch below.
                        if (m_offset % 2 == 1) {
                            eofex = offset-1;
                            m_state = EOS;
                            break;
                        }
                    } else if (m_encoding == UTF32) {
                        if (m_offset % 4 == 3) {
                            eofex = offset-3;
                            m_state = EOS;
                            break;
                        }
                    } else {
                        // When no single encoding is confirmed, the terminator is accepted if the
                        // CR had at least as many NULs before it as there were between the CR and
                        // the LF.
                        if (m_seqNulLen_CR >= m_seqNulLen_LF) {
                            m_state = EOS;
                            break;
                        }
                    }
                } else if (m_lastOctet == LF) {
                    // 他の任意文字列
                    m_lastOctet = -1;
                    m_seqNulLen = 0;
                } else if (m_lastOctet == EOF && octet == NUL) {
                    // 後続のNUL文字(UTF16|32)
                    if (++m_seqNulLen >= m_seqNulLen_LF) {
                        // Enough NULs after the 0x1A confirm the terminator. For example, UTF-16
                        // little-endian 0D 00 0A 00 1A 00 has one padding NUL, and one NUL after
                        // 1A matches it.
                        m_state = EOS;
                        break;
                    }
                } else if (m_lastOctet == EOF) {
                    // EOFの後に他の文字が続いたので終端ではない
                    eofex = -1;
                    m_lastOctet = -1;
                    m_seqNulLen = 0;
                } else {
                    // 他の任意文字列
                    m_lastOctet = -1;
                    m_seqNulLen = 0;
                }
            } else if (m_lastOctet == CR && octet == LF) {
                // CR LF の改行。CR前後のNULの数から符号化方式を絞り込む。
                m_lastOctet = LF;
                switch (m_seqNulLen) {
                case 0: m_encoding&=UTF8;break;
                case 1: m_encoding&=UTF16;break;
                case 2: m_lastOctet = -1; break;
                case 3: m_encoding&=UTF32;break;
                default:m_lastOctet = -1; break; }
                m_seqNulLen_LF = m_seqNulLen;
                m_seqNulLen = 0;
                // The LF is counted before the break. Returning here gives one line per call, so
                // the bytes after the LF are examined by the next read.
                offset++;
                m_offset++;
                break;
            }
            offset++;
            m_offset++;
        }
        // When a terminator candidate was seen in this call, only the bytes in front of it are
        // reported, which can be 0.
        if (m_lastOctet == EOF && (0 <= eofex && eofex <= buf.length)) {
            return eofex;
        } else if (offset == 0) {
            // Nothing was read and no terminator was found, so the wrapped stream is exhausted;
            // this is reported as -1, as InputStream.read does.
            return -1;
        }
	    return offset;
    }
}
