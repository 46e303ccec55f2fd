/*
 * Reads a file backwards one block at a time and returns its records from last to first, a record
 * being the bytes between two terminators. Each cursor holds one block plus the carry from the
 * block after it. readString scans down from pos, uses findBytes to find a terminator, and returns
 * the text after it. When the scan reaches the block start, saveCarry keeps the unread head bytes,
 * and advance builds the cursor for the previous block with those bytes appended. readString must
 * drain a block before advance is called. Each step also asks a lazily linked call site in Linkage
 * for a flag, computed from a salt and a key that the static helpers split and XOR-mix.
 */
package fuck_you;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Cursor that reads records backwards through one block of a file and keeps
 * an unfinished record as carry for the previous block.
 */
class PageCursor {
    /**
     * Blocks are counted from 1, so the file offset is (index - 1) times the block size: index 3
     * with 4096-byte blocks starts at byte 8192.
     */
    private final long index;
    /**
     * Holds the bytes read from this block, followed by the carry of the following block, so its
     * length is window plus the carry length.
     */
    private final byte[] buffer;
    final LineFileReader store;
    /**
     * Index of the last unread byte in buffer. It starts at buffer.length - 1, moves down as
     * records are returned, and becomes -1 once the block is used up.
     */
    private int pos;
    /**
     * Head bytes of this block that were not preceded by a terminator inside it. saveCarry sets
     * them, advance passes them to the previous block's cursor, and they are cleared once
     * consumed.
     */
    private byte[] carry;

    /** Full constructor – reads the block and appends the carry of the following block. */
    private PageCursor(LineFileReader store,
                       short keyHigh,
                       long blockIdx,
                       int window,
                       char keyMid,
                       int keyLow,
                       byte[] carry) {
        try {
            // Packs the parts into one long: keyHigh in the top 16 bits, keyMid in bits 32 to 47,
            // and keyLow in the low 32 bits.
            long key = (long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32;
            this.store = store;
            int flag = constructorSite(-9069653528794582845L, key);
            this.index = blockIdx;
            int carryLength = flag == 0 && carry == null ? 0 : carry.length;
            // Reserves window bytes plus room for the carry: a 4096-byte window and a 10-byte
            // carry give a 4106-byte buffer.
            this.buffer = new byte[window + carryLength];

            long offset = (blockIdx - 1L) * LineFileReader.getBlockSize(store);

            if (flag != 0 || blockIdx > 0L) {
                int bytesRead;
                if (flag != 0) {
                    bytesRead = Long.compare(blockIdx, 0L);
                } else {
                    // The read fills only the first window bytes. The rest of the buffer is
                    // reserved for the carry copied below.
                    LineFileReader.getFile(store).seek(offset);
                    bytesRead = LineFileReader.getFile(store).read(this.buffer, 0, window);
                }
                // A read that returns fewer than window bytes raises IllegalStateException, but
                // only while keyLow is negative.
                if (keyLow < 0 && bytesRead != window)
                    throw new IllegalStateException(decryptString(-1858048320 + -(char) -26198,
                            -1858048320 + -(char) -21920, (int) key)); // truncated
            }
            // the carry of the following block is appended behind the bytes just read
            if (keyHigh < 0 || flag != 0 || carry != null)
                System.arraycopy(carry, keyHigh >= 0 ? 0 : flag, this.buffer, window, carry.length);
            // Appending the carry keeps a record that spans the block boundary contiguous: its
            // first bytes end this block and its last bytes are the carry. Scanning then starts
            // from the very end.
            this.pos = this.buffer.length - 1;
            // The carry now lives inside buffer, so the field stays empty until saveCarry fills it
            // again.
            this.carry = null;
        } catch (Throwable thrown) {
            // Any Throwable, including an IOException from seek or read, is rethrown unchanged,
            // although the constructor declares no checked exception.
            throw sneakyThrow(thrown);
        }
    }

    private PageCursor advance(int keyHigh, char keyMid, int keyLow) {
        // Layout for this key: keyHigh in the top 32 bits, keyMid in bits 16 to 31, and keyLow in
        // the low 16 bits.
        long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
        // XOR with a fixed mask gives the key for the previous block's constructor. It is split
        // 16/16/32 bits to match that constructor's key parameters.
        long cursorKey = key ^ 0x1d56b21dcff1L;
        int cursorKeyHigh = (int) (cursorKey >>> 48);
        int cursorKeyMid = (int) (cursorKey << 16 >>> 48);
        int cursorKeyLow = (int) (cursorKey << 32 >>> 32);
        int flag = advanceSite(5607829799067811634L, key);
        int remaining = this.pos;
        if (flag == 0) {
            // With flag 0, advancing before readString has drained the block (pos still 0 or more)
            // raises IllegalStateException with pos appended.
            if (remaining > -1)
                throw new IllegalStateException(decryptString(589421790 + 15878, 589421790 + 28629, (int) key) + this.pos);
            // remaining is positive only when index is above 1, that is, when a previous block
            // exists.
            remaining = Long.compare(this.index, 1L);
        }
        // The previous block is always read with the full block size as window and this cursor's
        // carry appended. At block 1, leftover carry raises IllegalStateException with the carry
        // text, and no carry yields null to mark the start of the file.
        if (remaining > 0)
            return new PageCursor(this.store, (short) cursorKeyHigh, this.index - 1L,
                    LineFileReader.getBlockSize(this.store), (char) cursorKeyMid, cursorKeyLow, this.carry);
        else if (this.carry != null)
            throw new IllegalStateException(decryptString(589421790 + 15880, -589421790 - 26082, (int) key)
                    + new String(this.carry, LineFileReader.getCharset(this.store)));
        else
            return null;
    }

    private String readString(int keyHigh, int keyMid, int keyLow) {
        // Same key layout as in advance.
        long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
        // Derives two keys. carryKey goes to saveCarry as a 16-bit high part and a 48-bit rest,
        // and matchKey is split 16/32/16 bits for findBytes.
        long carryKey = key ^ 0x7700a5501d5eL;
        int carryKeyHigh = (int) (carryKey >>> 48);
        long carryKeyRest = carryKey << 16 >>> 16;
        long matchKey = key ^ 0x34161cf668b9L;
        int matchKeyHigh = (int) (matchKey >>> 48);
        int matchKeyMid = (int) (matchKey << 16 >>> 32);
        int matchKeyLow = (int) (matchKey << 48 >>> 48);
        int flag = readSite(-8506318153122399470L, key);
        String result = null;
        int firstBlock = Long.compare(this.index, 1L);
        // With flag 0, firstBlock becomes 1 for block 1 and 0 for any later block. Block 1 may
        // scan all the way to byte 0 because no earlier bytes can complete a terminator there.
        if (flag == 0)
            firstBlock = firstBlock == 0 ? 1 : 0;

        int position = this.pos;
        iteration:
        while (position > -1) {
            int found = firstBlock;
            restart:
            while (true) {
                boolean search;
                if (flag != 0) {
                    search = false;
                } else if (found != 0) {
                    search = true;
                } else {
                    // outside the first block a terminator may be cut at the block start
                    found = position;
                    // When position is below the terminator length, a terminator could begin in
                    // the previous block. These bytes therefore go to carry and the method
                    // returns, so the caller can advance.
                    if (found < LineFileReader.getTerminatorLength(this.store)) {
                        saveCarry((char) carryKeyHigh, carryKeyRest);
                        break iteration;
                    }
                    search = true;
                }
                while (true) {
                    if (search)
                        found = findBytes((short) matchKeyHigh, matchKeyMid, this.buffer, position, matchKeyLow);
                    if (flag == 0) {
                        if (found > 0) {
                            // Example: buffer "ab\ncd" with pos 4 and terminator "\n". The scan
                            // finds found 1 at position 2, so end is 3 and len is 4 - 3 + 1 = 2,
                            // which returns "cd".
                            int end = position + 1;
                            int len = this.pos - end + 1;
                            if (len < 0)
                                throw new IllegalStateException(decryptString(-171570630 - 11125,
                                        171570630 + 13323, (int) key) + len);
                            byte[] terminator = new byte[len];
                            System.arraycopy(this.buffer, end, terminator, 0, len);
                            result = new String(terminator, LineFileReader.getCharset(this.store));
                            // pos drops to just before the terminator: position 2 minus length 1
                            // leaves pos 1, so the next call scans "ab".
                            this.pos = position - found;
                            break iteration;
                        }
                        // Steps back by the store's unit width rather than by one byte, then
                        // retries the match at the new position.
                        position -= LineFileReader.getUnitWidth(this.store);
                        found = position;
                    }
                    // While position is still 0 or more, the outer loop re-enters. Once it is
                    // negative, no terminator remains in the block, so the unread bytes are saved
                    // as carry.
                    if (found >= 0)
                        continue iteration;
                    saveCarry((char) carryKeyHigh, carryKeyRest);
                    found = flag;
                    if (keyLow > 0) {
                        if (found == 0)
                            break iteration;
                        search = true;
                        continue;
                    }
                    continue restart;
                }
            }
        }

        // Outside block 1, the result is returned as found, or null when the scan hit the block
        // start; the carry is left for advance.
        if (firstBlock == 0)
            return result;
        if (flag == 0) {
            // On block 1, leftover carry is the file's first record. After "cd" from "ab\ncd", the
            // next call returns "ab", and clearing carry makes the call after that return null.
            if (this.carry == null)
                return result;
            result = new String(this.carry, LineFileReader.getCharset(this.store));
        }
        this.carry = null;

        return result;
    }

    /** Store partial record locally so caller can carry it into the previous block. */
    private void saveCarry(char keyHigh, long key) {
        // Rebuilds one long from the 16-bit high part and the low 48 bits of key.
        int flag = carrySite(-7733512109115398580L, (long) keyHigh << 48 | key << 16 >>> 16);
        // Bytes 0 to pos are unread, so pos + 1 of them are saved: pos 1 saves 2 bytes.
        int len = this.pos + 1;
        if (flag == 0 && len > 0) {
            this.carry = new byte[len];
            System.arraycopy(this.buffer, 0, this.carry, 0, len);
        } else {
            this.carry = null;
        }
        // Setting pos to -1 marks the block as used up, which advance requires, when flag is 0,
        // before it builds the previous cursor.
        this.pos = -1;
    }

    /* ----------- terminator finder: length of the terminator ending at startPos, or 0 ----------- */
    private int findBytes(short keyHigh, int keyMid, byte[] buf, int startPos, int keyLow) {
        int flag = matchSite(-2212876400567200853L,
                (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48);
        byte[][] nls = LineFileReader.getTerminators(this.store);
        // Terminators are tried in list order and the first full match wins. If a shorter
        // terminator that ends in the same bytes precedes a longer one, the shorter length is
        // reported.
        for (int t = 0; t < nls.length; t++) {
            byte[] nlb = nls[t];
            int matched = 1;
            int last = nlb.length - 1;
            if (flag != 0)
                return last;
            // Compares from the terminator's last byte backwards. For "\r\n" (last 1) at startPos
            // 5, buf[5] is checked against '\n', then buf[4] against '\r'.
            for (int len = last; ; len--) {
                int bufIndex;
                if (len >= 0) {
                    bufIndex = startPos + len - last;
                } else if (keyMid > 0) {
                    break;
                } else {
                    bufIndex = matched;
                }
                while (keyLow < 0) {
                    // an invalid key never gets past this point
                }
                int equal;
                // A terminator that would begin before buffer index 0 counts as a mismatch rather
                // than reading out of bounds.
                if (bufIndex < 0) {
                    equal = 0;
                } else {
                    int expected = keyMid > 0 ? nlb[len] : 0;
                    equal = buf[bufIndex] == expected ? 1 : 0;
                }
                // matched stays 1 only if every compared byte is equal, so a single differing byte
                // rejects this terminator.
                matched &= equal;
            }
            if (matched != 0)
                return nlb.length;
        }
        return 0;
    }

    /* ----- static helpers ----- */
    static PageCursor advanceCursor(short keyHigh, int keyMid, PageCursor c, char keyLow) {
        // Packs the parts, XORs with a mask, and splits the result into 32/16/16 bits in the order
        // advance expects.
        long key = ((long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ 0x72afc8d406caL;
        return c.advance((int) (key >>> 32), (char) (key << 32 >>> 48), (int) (key << 48 >>> 48));
    }

    static String readStringAt(PageCursor c, short keyHigh, long key) {
        // Same scheme for readString: keyHigh fills the top 16 bits and key the low 48, then the
        // mixed value is split 32/16/16.
        long mixed = ((long) keyHigh << 48 | key << 16 >>> 16) ^ 0x54c2a2213eedL;
        return c.readString((int) (mixed >>> 32), (int) (mixed << 32 >>> 48), (int) (mixed << 48 >>> 48));
    }

    PageCursor(LineFileReader store, long blockIdx, long key, int window, byte[] carry, short keySalt,
            AccessTag tag) {
        // mixKey is evaluated three times with the same arguments, giving the same value each
        // time, which is split 16/16/32 bits for the private constructor.
        this(store, (short) (mixKey(key, keySalt) >>> 48), blockIdx, window,
                (char) (mixKey(key, keySalt) << 16 >>> 48), (int) (mixKey(key, keySalt) << 32 >>> 32), carry);
    }

    private static long mixKey(long key, short keySalt) {
        // Shifts key left by 16 and puts keySalt in the low 16 bits, so the top 16 bits of key are
        // dropped before the XOR.
        return (key << 16 | (long) keySalt << 48 >>> 48) ^ 0x3e511b002dc6L;
    }

    /**
     * encoded holds the strings unpacked at class load, and decodedCache holds decryptString's
     * results per slot, filled on first use.
     */
    private static final String[] encoded;
    private static final String[] decodedCache;

    static {
        String[] parts = new String[4];
        int idx = 0;
        String packed = "";
        int packedLength = packed.length();
        char partLength = '<';
        int offset = -1;
        boolean lastBlock = false;
        while (true) {
            offset++;
            // Each part's length is given by the char just before it, and the first length is the
            // initial partLength.
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            int position = 0;
            do {
                // XORs each char with a mask that repeats every 7 positions.
                chars[position] = (char) (chars[position] ^ (position % 7 == 0 ? 0x35 : position % 7 == 1 ? 0x63 : position % 7 == 2 ? 0x7a : position % 7 == 3 ? 0x1d : position % 7 == 4 ? 0x0e : position % 7 == 5 ? 0x10 : 0x34));
            } while (++position < chars.length);
            parts[idx++] = new String(chars).intern();
            // After a part, offset points at the next length char; the offset++ at the loop top
            // then steps past it.
            offset += partLength;
            if (offset < packedLength) {
                partLength = packed.charAt(offset);
                continue;
            }
            // After the first packed string, a second one is processed with its own initial
            // length, and then the loop ends.
            if (lastBlock)
                break;
            packed = "";
            packedLength = packed.length();
            partLength = ' ';
            offset = -1;
            lastBlock = true;
        }
        encoded = parts;
        decodedCache = new String[4];
    }

    private static String decryptString(int value1,int value2, int value3) {
        // The low 16 bits of value1 ^ value3 ^ 0x572c select the slot in encoded and in
        // decodedCache.
        int index = (value1 ^ value3 ^ 0x572c)&0xFFFF;
        // Each slot is decoded once, and later calls return the cached string whatever value2 they
        // pass.
        if (decodedCache[index] == null) {
            char[] ch = encoded[index].toCharArray();
            // The low byte of the first char selects shift from a 256-entry table.
            int shift = ch[0]&255;
            switch(shift){
                case 0: shift=0xcc;break;
                case 1: shift=0x90;break;
                case 2: shift=0x4c;break;
                case 3: shift=0x2c;break;
                case 4: shift=0x69;break;
                case 5: shift=0x48;break;
                case 6: shift=0x64;break;
                case 7: shift=0xe1;break;
                case 8: shift=0x5a;break;
                case 9: shift=0x9e;break;
                case 0x0a: shift=0x81;break;
                case 0x0b: shift=0x15;break;
                case 0x0c: shift=0x9b;break;
                case 0x0d: shift=0x57;break;
                case 0x0e: shift=0x8b;break;
                case 0x0f: shift=0xcb;break;
                case 0x10: shift=0x36;break;
                case 0x11: shift=0x25;break;
                case 0x12: shift=0xbe;break;
                case 0x13: shift=0x00;break;
                case 0x14: shift=0x42;break;
                case 0x15: shift=0xcf;break;
                case 0x16: shift=0xc1;break;
                case 0x17: shift=0x1a;break;
                case 0x18: shift=0x6f;break;
                case 0x19: shift=0x0a;break;
                case 0x1a: shift=0x93;break;
                case 0x1b: shift=0xc9;break;
                case 0x1c: shift=0x78;break;
                case 0x1d: shift=0x35;break;
                case 0x1e: shift=0x62;break;
                case 0x1f: shift=0x7f;break;
                case 0x20: shift=0x7d;break;
                case 0x21: shift=0xbd;break;
                case 0x22: shift=0xdc;break;
                case 0x23: shift=0x54;break;
                case 0x24: shift=0x45;break;
                case 0x25: shift=0x51;break;
                case 0x26: shift=0xd4;break;
                case 0x27: shift=0xf3;break;
                case 0x28: shift=0xa6;break;
                case 0x29: shift=0x6d;break;
                case 0x2a: shift=0x8a;break;
                case 0x2b: shift=0xc5;break;
                case 0x2c: shift=0x92;break;
                case 0x2d: shift=0x83;break;
                case 0x2e: shift=0x87;break;
                case 0x2f: shift=0xdf;break;
                case 0x30: shift=0xc6;break;
                case 0x31: shift=0x71;break;
                case 0x32: shift=0xa5;break;
                case 0x33: shift=0x43;break;
                case 0x34: shift=0xb8;break;
                case 0x35: shift=0xba;break;
                case 0x36: shift=0x63;break;
                case 0x37: shift=0x4e;break;
                case 0x38: shift=0x6c;break;
                case 0x39: shift=0xf5;break;
                case 0x3a: shift=0x60;break;
                case 0x3b: shift=0xe0;break;
                case 0x3c: shift=0x73;break;
                case 0x3d: shift=0x21;break;
                case 0x3e: shift=0xd6;break;
                case 0x3f: shift=0x19;break;
                case 0x40: shift=0xa1;break;
                case 0x41: shift=0x6a;break;
                case 0x42: shift=0x4d;break;
                case 0x43: shift=0x3d;break;
                case 0x44: shift=0xf7;break;
                case 0x45: shift=0x46;break;
                case 0x46: shift=0xe9;break;
                case 0x47: shift=0x53;break;
                case 0x48: shift=0x09;break;
                case 0x49: shift=0xfa;break;
                case 0x4a: shift=0x5e;break;
                case 0x4b: shift=0xa4;break;
                case 0x4c: shift=0x3f;break;
                case 0x4d: shift=0x75;break;
                case 0x4e: shift=0x44;break;
                case 0x4f: shift=0x70;break;
                case 0x50: shift=0x3e;break;
                case 0x51: shift=0x9f;break;
                case 0x52: shift=0x4f;break;
                case 0x53: shift=0xfc;break;
                case 0x54: shift=0x80;break;
                case 0x55: shift=0x8d;break;
                case 0x56: shift=0xc8;break;
                case 0x57: shift=0x17;break;
                case 0x58: shift=0xe3;break;
                case 0x59: shift=0x41;break;
                case 0x5a: shift=0x40;break;
                case 0x5b: shift=0xa3;break;
                case 0x5c: shift=0x30;break;
                case 0x5d: shift=0xcd;break;
                case 0x5e: shift=0x2a;break;
                case 0x5f: shift=0x99;break;
                case 0x60: shift=0x9a;break;
                case 0x61: shift=0xeb;break;
                case 0x62: shift=0x2f;break;
                case 0x63: shift=0x58;break;
                case 0x64: shift=0x28;break;
                case 0x65: shift=0xb5;break;
                case 0x66: shift=0xfe;break;
                case 0x67: shift=0xee;break;
                case 0x68: shift=0x68;break;
                case 0x69: shift=0x97;break;
                case 0x6a: shift=0xd3;break;
                case 0x6b: shift=0xbb;break;
                case 0x6c: shift=0x03;break;
                case 0x6d: shift=0xae;break;
                case 0x6e: shift=0x50;break;
                case 0x6f: shift=0x85;break;
                case 0x70: shift=0xb0;break;
                case 0x71: shift=0xf2;break;
                case 0x72: shift=0xe2;break;
                case 0x73: shift=0x67;break;
                case 0x74: shift=0x29;break;
                case 0x75: shift=0xf9;break;
                case 0x76: shift=0x8e;break;
                case 0x77: shift=0xc0;break;
                case 0x78: shift=0x8f;break;
                case 0x79: shift=0x04;break;
                case 0x7a: shift=0x8c;break;
                case 0x7b: shift=0x16;break;
                case 0x7c: shift=0xad;break;
                case 0x7d: shift=0xe8;break;
                case 0x7e: shift=0x1d;break;
                case 0x7f: shift=0x0d;break;
                case 0x80: shift=0x02;break;
                case 0x81: shift=0x6e;break;
                case 0x82: shift=0x5d;break;
                case 0x83: shift=0x7b;break;
                case 0x84: shift=0xd5;break;
                case 0x85: shift=0x4b;break;
                case 0x86: shift=0xc7;break;
                case 0x87: shift=0xb7;break;
                case 0x88: shift=0xd7;break;
                case 0x89: shift=0xaa;break;
                case 0x8a: shift=0x08;break;
                case 0x8b: shift=0xb2;break;
                case 0x8c: shift=0x10;break;
                case 0x8d: shift=0x89;break;
                case 0x8e: shift=0xab;break;
                case 0x8f: shift=0x23;break;
                case 0x90: shift=0xb3;break;
                case 0x91: shift=0x24;break;
                case 0x92: shift=0xe4;break;
                case 0x93: shift=0xca;break;
                case 0x94: shift=0x79;break;
                case 0x95: shift=0x7e;break;
                case 0x96: shift=0x0e;break;
                case 0x97: shift=0x52;break;
                case 0x98: shift=0x05;break;
                case 0x99: shift=0x0f;break;
                case 0x9a: shift=0xc4;break;
                case 0x9b: shift=0x7a;break;
                case 0x9c: shift=0xdb;break;
                case 0x9d: shift=0x82;break;
                case 0x9e: shift=0xa8;break;
                case 0x9f: shift=0x2e;break;
                case 0xa0: shift=0xa0;break;
                case 0xa1: shift=0xa9;break;
                case 0xa2: shift=0xea;break;
                case 0xa3: shift=0x3a;break;
                case 0xa4: shift=0xd2;break;
                case 0xa5: shift=0x74;break;
                case 0xa6: shift=0xf4;break;
                case 0xa7: shift=0x49;break;
                case 0xa8: shift=0xc3;break;
                case 0xa9: shift=0x72;break;
                case 0xaa: shift=0x1f;break;
                case 0xab: shift=0x37;break;
                case 0xac: shift=0x59;break;
                case 0xad: shift=0xc2;break;
                case 0xae: shift=0xd9;break;
                case 0xaf: shift=0xfb;break;
                case 0xb0: shift=0x55;break;
                case 0xb1: shift=0xac;break;
                case 0xb2: shift=0xbc;break;
                case 0xb3: shift=0xfd;break;
                case 0xb4: shift=0x13;break;
                case 0xb5: shift=0x91;break;
                case 0xb6: shift=0x26;break;
                case 0xb7: shift=0xed;break;
                case 0xb8: shift=0x2d;break;
                case 0xb9: shift=0x76;break;
                case 0xba: shift=0xbf;break;
                case 0xbb: shift=0x7c;break;
                case 0xbc: shift=0x5c;break;
                case 0xbd: shift=0xf1;break;
                case 0xbe: shift=0x5f;break;
                case 0xbf: shift=0xe5;break;
                case 0xc0: shift=0xd8;break;
                case 0xc1: shift=0x06;break;
                case 0xc2: shift=0xf8;break;
                case 0xc3: shift=0x86;break;
                case 0xc4: shift=0xda;break;
                case 0xc5: shift=0x0c;break;
                case 0xc6: shift=0x9c;break;
                case 0xc7: shift=0xd1;break;
                case 0xc8: shift=0xde;break;
                case 0xc9: shift=0x1e;break;
                case 0xca: shift=0xf6;break;
                case 0xcb: shift=0x14;break;
                case 0xcc: shift=0x11;break;
                case 0xcd: shift=0x2b;break;
                case 0xce: shift=0x01;break;
                case 0xcf: shift=0xb4;break;
                case 0xd0: shift=0xa7;break;
                case 0xd1: shift=0xd0;break;
                case 0xd2: shift=0xec;break;
                case 0xd3: shift=0x38;break;
                case 0xd4: shift=0x98;break;
                case 0xd5: shift=0x07;break;
                case 0xd6: shift=0xa2;break;
                case 0xd7: shift=0x33;break;
                case 0xd8: shift=0x56;break;
                case 0xd9: shift=0x39;break;
                case 0x0da: shift=0x1c;break;
                case 0x0db: shift=0x31;break;
                case 0x0dc: shift=0xe7;break;
                case 0x0dd: shift=0x22;break;
                case 0xde: shift=0x95;break;
                case 0xdf: shift=0x3b;break;
                case 0xe0: shift=0xff;break;
                case 0xe1: shift=0xef;break;
                case 0xe2: shift=0x5b;break;
                case 0xe3: shift=0xb1;break;
                case 0xe4: shift=0x27;break;
                case 0xe5: shift=0x47;break;
                case 0xe6: shift=0x84;break;
                case 0xe7: shift=0xce;break;
                case 0xe8: shift=0x3c;break;
                case 0xe9: shift=0xaf;break;
                case 0xea: shift=0x88;break;
                case 0xeb: shift=0xb6;break;
                case 0xec: shift=0xf0;break;
                case 0xed: shift=0xdd;break;
                case 0xee: shift=0x18;break;
                case 0xef: shift=0x12;break;
                case 0xf0: shift=0x65;break;
                case 0xf1: shift=0x0b;break;
                case 0xf2: shift=0x61;break;
                case 0xf3: shift=0x6b;break;
                case 0xf4: shift=0x1b;break;
                case 0xf5: shift=0x96;break;
                case 0xf6: shift=0xb9;break;
                case 0xf7: shift=0x9d;break;
                case 0xf8: shift=0x20;break;
                case 0xf9: shift=0x4a;break;
                case 0xfa: shift=0x32;break;
                case 0xfb: shift=0x94;break;
                case 0xfc: shift=0x66;break;
                case 0xfd: shift=0x77;break;
                case 0xfe: shift=0xe6;break;
                case 0xff: shift=0x34;break;
                default: shift=0x34;
            }
            // Wraps into 0..255: a low byte of 0x10 with shift 0x20 gives -16, then 240. key1 is
            // computed the same way from the second byte.
            int key0 = (((value2 ^ value3)&0xFF)-shift);
            key0=key0<0?key0+256:key0;
            int key1 = (((value2 ^ value3)&0xFFFF)>>>8)-shift;
            key1= key1<0?key1+256:key1;
            // Even positions use key0 and odd positions use key1. After each char, its key becomes
            // the decoded char XOR the key rotated left by 5 within 8 bits, so each char depends
            // on all earlier chars of the same parity.
            for (int i = 0; i < ch.length; i++) {
                if (i % 2 == 0) {
                    ch[i] ^= key0;
                    key0=(ch[i]^(key0<<5|key0>>>3))&255;
                }else {
                    ch[i] ^= key1;
                    key1=(ch[i]^(key1<<5|key1>>>3))&255;
                }
            }
            decodedCache[index] = new String(ch).intern();
        }
        return decodedCache[index];
    }

    /**
     * The cast to T is erased, so thrown is rethrown without wrapping. The RuntimeException return
     * type lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /* ---------- dynamically linked key checks ---------- */
    private static int constructorSite(long salt, long key) {
        // Cell 0 belongs to this site. On first use the site is linked through the bootstrap
        // handle with this class's lookup, an empty name and siteType.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError, including a BootstrapMethodError from site, is stored so every
                // later call rethrows it instead of linking again.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the target type to be exactly (long,long)int, which site checks
            // at link time. The target is fetched anew on each call.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(salt, key);
        } catch (Throwable thrown) {
            // Any Throwable from the target propagates unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks up static method a of DynamicBootstrap with type (Lookup, String,
                // MethodType)CallSite, and caches it in cell 1.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(DynamicBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached and rethrown like link errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {long.class, long.class};
        // All five sites share this (long,long)int type.
        return MethodType.methodType(int.class, parameters);
    }

    private static int advanceSite(long salt, long key) {
        // Same scheme as constructorSite, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(salt, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static int readSite(long salt, long key) {
        // Same scheme as constructorSite, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(salt, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static int carrySite(long salt, long key) {
        // Same scheme as constructorSite, using cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(salt, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static int matchSite(long salt, long key) {
        // Same scheme as constructorSite, using cell 5.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(salt, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /** Lazily linked call sites and bootstrap handle, caching link failures as well. */
    private static final class Linkage {
        /**
         * Six cells: 0 and 2 to 5 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty cell, so under a race the first stored Linkage
            // wins and every thread returns that same one.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is rethrown on every access, so a failed link keeps failing the
            // same way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the name and the expected MethodType, passed to
                // the bootstrap in that order.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected type. A mismatched target is rejected here, so
                // later invokeExact calls cannot fail on type.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with Lookup first.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke on an identity handle for the class in arguments[2] adapts the
                // bootstrap's result to that type. A mismatch throws ClassCastException, which is
                // wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default, replaced by a more specific error for
            // the three known exception kinds.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is set to the underlying cause when there is one, otherwise to the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erased-cast rethrow as sneakyThrow, so callers can write throw pass(t) for any
            // Throwable.
            throw (T) thrown;
        }
    }
}
