/*
 * Wraps an input stream and, byte by byte, turns carriage returns into line feeds, drops a line
 * feed that directly follows a carriage return, and at end of data may emit one extra line feed.
 * read() pulls each byte through readNext, which records in three shared flags whether that byte
 * was a carriage return, a line feed or the end of the source. read compares these flags with the
 * carriage-return flag saved from the previous byte, and translate decides what to return once the
 * end is reached. Each of these three methods first asks a lazily linked call site for an int, and
 * the normalizing path runs only when that value is zero. The call sites, their bootstrap handle
 * and any linkage failure are stored once per slot in a shared atomic array and reused.
 */
package fuck_you;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Normalizes Windows (CRLF), classic Macintosh (CR), and Unix (LF) line breaks
 * in an {@code InputStream}
 * to UNIX-style (LF) line breaks.
 * When {@code ignoreEof} is set, a line feed is appended at the end of the stream
 * if the data does not already end with a line break.
 * This stream does not support {@link #mark(int)}.
 */
public class NewlineNormalizingInputStream extends InputStream {

    private final InputStream source;
    /**
     * Read only by translate at end of data: with a positive line-feed check, true allows one
     * final line feed when the data did not end in a line break.
     */
    private final boolean ignoreEof;
    /**
     * True when the byte most recently taken from the source was a carriage return; read saves it
     * before the next fetch to spot CRLF pairs.
     */
    private boolean pendingCr = false;
    /**
     * True when the last byte read was a line feed, or after translate has emitted the final line
     * feed, which makes the next end-of-data call return -1.
     */
    private boolean pendingLf = false;
    /**
     * Once set, read stops calling the source and routes every call to translate.
     */
    private boolean endOfStream = false;
    private static final String UNSUPPORTED_MESSAGE;

    static {
        // Decodes the stored message text.
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // Each character is XORed with one of seven keys picked by its index modulo 7, so the
            // key sequence repeats every seven characters.
            switch (index % 7) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 94;
                    break;
                case 4:
                    key = 18;
                    break;
                case 5:
                    key = 105;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        UNSUPPORTED_MESSAGE = new String(chars).intern();
    }

    public NewlineNormalizingInputStream(final InputStream delegate, final boolean ignoreEof) {
        this.source = delegate;
        this.ignoreEof = ignoreEof;
    }

    /**
     * With a zero linked value and positive checks, sets endOfStream for -1, pendingLf for 10 and
     * pendingCr for 13, then returns the raw byte. Source exceptions, including IOException, leave
     * unchecked through rethrow.
     */
    private int readNext(int crCheck, int eofCheck, byte lfCheck) {
        try {
            // Packs crCheck into the high 32 bits, the low 24 bits of eofCheck into bits 8 to 31
            // and the low 8 bits of lfCheck into bits 0 to 7, which rebuilds the readKeys value
            // that read split them from.
            int flag = linkReadNext(8826545934697777311L, (long) crCheck << 32 | (long) eofCheck << 40 >>> 32 | (long) lfCheck << 56 >>> 56);
            final int raw = this.source.read();

            int eofState = raw;
            if (flag == 0) {
                eofState = eofState == -1 ? 1 : 0;
            }
            this.endOfStream = (eofState & 1) != 0;

            int lfState;
            if (eofCheck > 0) {
                // Returning early at end of data leaves pendingCr and pendingLf as the last real
                // byte set them, so translate can tell whether the data ended in a line break.
                if (flag == 0 && this.endOfStream) return raw;
                lfState = raw;
            } else {
                lfState = flag;
            }

            if (lfCheck > 0) {
                if (flag == 0) {
                    lfState = lfState == 10 ? 1 : 0;
                }
            } else {
                lfState = lfState == flag ? 1 : 0;
            }
            this.pendingLf = (lfState & 1) != 0;

            int crState = raw;
            if (crCheck > 0) {
                if (flag == 0) {
                    crState = crState == 13 ? 1 : 0;
                }
            } else {
                crState = crState == flag ? 1 : 0;
            }
            this.pendingCr = (crState & 1) != 0;

            return raw;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }


    @Override
    public int read() {
        long seed = 71752478718744L;
        // translateKeys splits into a 16-bit high part, a 32-bit middle check and a 16-bit low
        // part; readKeys splits into a 32-bit high part, a 24-bit middle and an 8-bit low part.
        long translateKeys = seed ^ 0x3b223c9d749cL;
        int translateHigh = (int) (translateKeys >>> 48);
        int translateCheck = (int) (translateKeys << 16 >>> 32);
        int translateLow = (int) (translateKeys << 48 >>> 48);
        long readKeys = seed ^ 0x16d0a73e017eL;
        int readCrCheck = (int) (readKeys >>> 32);
        int readEofCheck = (int) (readKeys << 32 >>> 40);
        int readLfCheck = (int) (readKeys << 56 >>> 56);

        int flag = linkRead(8863125932134255073L, seed);

        // Captured before readNext overwrites pendingCr, so it tells whether the previous byte was
        // a carriage return.
        boolean last = pendingCr;

        int value = (endOfStream) ? 1 : 0;
        if (flag == 0) {
            // Once the source is exhausted, later calls never read it again.
            if (value != 0) return translate((short) translateHigh, translateCheck, (short) translateLow, last);
            value = readNext(readCrCheck, readEofCheck, (byte) readLfCheck);
        }

        int state = (endOfStream) ? 1 : 0;
        if (flag == 0) {
            if (state != 0) return translate((short) translateHigh, translateCheck, (short) translateLow, last);
            state = (pendingCr) ? 1 : 0;
        }

        if (flag == 0) {
            // A carriage return becomes a line feed.
            if (state != 0) return 10;
            state = (last) ? 1 : 0;
        }

        if (flag != 0) return state;
        // The previous byte was not a carriage return, so this byte passes unchanged.
        if (state == 0) return value;

        state = (pendingLf) ? 1 : 0;
        // For CR then LF: the CR call returned 10 with pendingCr set; this call sees last and
        // pendingLf both true, so the LF is dropped and the recursive read starts with last false.
        if (state == 0) return value;

        // Skip the line feed of a CRLF pair.
        return read();
    }

    /**
     * With a zero linked value, returns -1 if the data ended in a carriage return, already emitted
     * as a line feed. With a positive lineFeedCheck, it emits 10 only when ignoreEof is true and
     * pendingLf is false; for "ab" the caller then sees 'a', 'b', 10, then -1 on every later call.
     */
    private int translate(short keyHigh, int lineFeedCheck, short keyLow, boolean last) {
        // Packs keyHigh into the top 16 bits, lineFeedCheck into bits 16 to 47 and keyLow into the
        // low 16 bits, rebuilding translateKeys from read.
        int flag = linkTranslate(1124806106128268669L, (long) keyHigh << 48 | (long) lineFeedCheck << 32 >>> 16 | (long) keyLow << 48 >>> 48);
        int state = last ? 1 : 0;
        if (flag != 0) return state;
        if (state != 0) return -1;

        int appendLf = ignoreEof ? 1 : 0;
        if (lineFeedCheck > 0) {
            if (appendLf == 0) return -1;
            appendLf = pendingLf ? 1 : 0;
        }
        if (appendLf != 0) return -1;

        // Terminate the data with a final line feed.
        pendingLf = true;
        return 10;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // InputStream.close does nothing, so closing the source is the step that releases it.
        this.source.close();
    }

    /**
     * @param readLimit Ignored
     */
    @Override
    public synchronized void mark(int readLimit) {
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    /**
     * T is inferred as an unchecked type, so checked exceptions such as IOException escape methods
     * that do not declare them; the return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Slot 0 holds the call site for readNext; the first caller links it through bootstrapHandle
     * with slotType, and a LinkageError is cached so every later call rethrows it instead of
     * relinking.
     */
    private static int linkReadNext(long info, long extra) {
        final int cell = 0;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(cell);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", slotType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            // invokeExact needs the target to be exactly (long, long) int, which site checks
            // against slotType when linking.
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(info, extra);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    /**
     * Slot 1 caches the handle to static method a of DynamicBootstrap, found with the
     * three-argument bootstrap signature; lookup failures become LinkageError and are cached.
     */
    private static MethodHandle bootstrapHandle() {
        final int cell = 1;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(cell);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(cell, MethodHandles.lookup().findStatic(DynamicBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException fault) {
                linkage = CallSiteLinkage.keep(cell, null, CallSiteLinkage.failure(fault));
            } catch (LinkageError fault) {
                linkage = CallSiteLinkage.keep(cell, null, fault);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType slotType() {
        return MethodType.methodType(int.class, new Class<?>[]{long.class, long.class});
    }

    /**
     * Same linking as linkReadNext, using slot 2 for read.
     */
    private static int linkRead(long info, long extra) {
        final int cell = 2;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(cell);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", slotType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(info, extra);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    /**
     * Same linking, using slot 3 for translate.
     */
    private static int linkTranslate(long info, long extra) {
        final int cell = 3;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(cell);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", slotType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(info, extra);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Four slots, indexes 0 to 3, one per cached link; an empty slot is null.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinkage keep(int cellIndex, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result, so when threads race each caller
            // returns the winner's value or error rather than its own.
            cells.compareAndSet(cellIndex, null, new CallSiteLinkage(value, error));
            return cells.get(cellIndex);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                // Rejects a result that is not a CallSite or whose target type differs from the
                // requested type in args[2]; errors pass through and other throwables are wrapped
                // in BootstrapMethodError.
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error fault) { throw fault; }
              catch (Throwable fault) { throw new BootstrapMethodError(fault); }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error fault) { throw fault; }
              catch (Throwable fault) { throw new BootstrapMethodError(fault); }
        }
        /**
         * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the
         * matching errors and anything else to IncompatibleClassChangeError, keeping the cause
         * chain.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        /**
         * Same unchecked rethrow as rethrow, so failures from the linked target reach callers
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
