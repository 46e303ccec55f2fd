/*
 * Wraps another input stream and reports each single-byte read, each filled buffer, end of stream,
 * I/O error and close to registered ReadListener objects. IOExceptions from the wrapped stream are
 * caught and passed to listeners rather than thrown. Each public read or close XORs a seed with
 * constants, splits the result into pieces, and hands them to the matching notify method, which
 * joins them back into one long key. The notify method then gets a flag, an iterator over the
 * listener list, and that iterator's hasNext and next through call sites. These call sites are
 * linked on first use by the static bootstrap method a of DynamicBootstrap and cached in
 * LinkageCell's 26-slot atomic array. The flags decide whether read and close return early and
 * whether a notify loop stops after its first listener.
 */
package fuck_you;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Because this extends FilterInputStream, read(byte[]) can use the protected field in. skip,
 * available, mark and reset are inherited unchanged, so bytes consumed through them reach no
 * listener.
 */
public class NotifyingInputStream extends FilterInputStream {

    /**
     * Holds listeners in registration order in a plain ArrayList, which accepts duplicates and
     * nulls. Notify loops walk it only through iterators returned by call sites.
     */
    private final List listeners = new ArrayList<>();
    
    
    public NotifyingInputStream(InputStream inputStream) {
        super(inputStream);
    }

    /**
     * Nothing checks for an existing entry, so a listener added twice is notified twice for each
     * event.
     */
    public void addListener(ReadListener readListener) {
        listeners.add(readListener);
    }

    /**
     * Removes only the first equal entry, so a listener added twice stays registered once;
     * removing one that was never added does nothing.
     */
    public void removeListener(ReadListener readListener) {
        listeners.remove(readListener);
    }

    /**
     * Passes the live listener list and two fixed longs to the call site in slot 0; what happens
     * to them is up to the linked target.
     */
    public void notifyStart() {
        invokeNotifyStart(listeners, -6297995623778334904L, 84297633671353L);
    }

    @Override
    public int read() {
        // Each event gets its own value, made by XORing this seed with a constant, and it is split
        // to fit the notify method's parameters. The error value is cut into its upper 48 bits
        // (errorKey) and low 16 bits (errorTag), and notifyError joins them back as errorKey << 16
        // | errorTag.
        long seed = 84924878178173L;
        long errorBits = seed ^ 0x632ea9142b7aL;
        long errorKey = errorBits >>> 16;
        int errorTag = (int) (errorBits << 48 >>> 48);
        long endBits = seed ^ 0x5c5122446d12L;
        // Cuts endBits into bits 48-63, a 32-bit middle at bits 16-47, and bits 0-15. For
        // 0x0001_2345_6789_ABCD this gives 0x0001, 0x23456789 and 0xABCD, and notifyEnd rebuilds
        // the same long.
        int endHigh = (int) (endBits >>> 48);
        int endMid = (int) (endBits << 16 >>> 32);
        int endLow = (int) (endBits << 48 >>> 48);
        long byteBits = seed ^ 0x63a23531dbc8L;
        // Cuts byteBits into bits 32-63, an 8-bit middle at bits 24-31, and the low 24 bits. The
        // middle is narrowed to byte, and notifyByte's << 56 >>> 32 drops the sign extension, so
        // middles of 0x80-0xFF survive.
        int byteHigh = (int) (byteBits >>> 32);
        int byteMid = (int) (byteBits << 32 >>> 56);
        int byteLow = (int) (byteBits << 40 >>> 40);
        // With flag 0, an error returns -1 at once and end of stream returns -1 without a byte
        // event. With any other flag nothing returns early, so an error also yields onEnd and then
        // onByte(-1).
        int flag = flagRead(5144564795375711620L, seed);
        int read = -1;
        IOException exception = null;
        try {
            // read stays -1 if this call throws, so the caller sees no data.
            read = super.read();
        } catch (IOException ioException) {
            exception = ioException;
        }
        // The exception is not rethrown; listeners get it through notifyError and the caller sees
        // only -1.
        if (exception != null) {
            notifyError(errorKey, (short) errorTag, exception);
            if (flag == 0) {
                return read;
            }
        }
        if (read == -1) {
            notifyEnd((short) endHigh, endMid, (short) endLow);
            if (flag == 0) {
                return read;
            }
        }
        // Reached for a real byte value 0-255, or with -1 when the flag is non-zero.
        notifyByte(byteHigh, (byte) byteMid, read, byteLow);
        return read;
    }

    @Override
    public int read(byte[] bytes) {
        // Uses the same seed scheme as read(), but the data value is split into 32 high bits and
        // two 16-bit parts. The middle part travels as char so it stays unsigned.
        long seed = 78166964914396L;
        long errorBits = seed ^ 0x69041e0b24dbL;
        long errorKey = errorBits >>> 16;
        int errorTag = (int) (errorBits << 48 >>> 48);
        long dataBits = seed ^ 0x439bc5823933L;
        int dataHigh = (int) (dataBits >>> 32);
        int dataMid = (int) (dataBits << 32 >>> 48);
        int dataLow = (int) (dataBits << 48 >>> 48);
        long endBits = seed ^ 0x567b955b62b3L;
        int endHigh = (int) (endBits >>> 48);
        int endMid = (int) (endBits << 16 >>> 32);
        int endLow = (int) (endBits << 48 >>> 48);
        int flag = flagReadBuffer(5243351351576394277L, seed);
        int read = -1;
        IOException exception = null;
        try {
            // Calls the wrapped stream directly. FilterInputStream.read(byte[]) forwards to this
            // class's three-argument read and would fire a second round of events for the same
            // bytes.
            read = in.read(bytes);
        } catch (IOException iOException) {
            exception = iOException;
        }
        if (exception != null) {
            notifyError(errorKey, (short) errorTag, exception);
            if (flag == 0) {
                return read;
            }
        }
        // A non-zero flag returns at once, so neither end of stream nor data is reported; after an
        // error the caller gets -1.
        if (flag != 0) {
            return read;
        }
        if (read == -1) {
            notifyEnd((short) endHigh, endMid, (short) endLow);
            return read;
        }
        // Only a zero count is left here, which the stream returns for an empty array; such reads
        // notify nobody.
        if (read <= 0) {
            return read;
        }
        // The offset is 0 because the whole array was the read target. Listeners should use only
        // the first read bytes, since the rest of the array keeps its old contents.
        notifyData(dataHigh, bytes, 0, (char) dataMid, read, dataLow);
        return read;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) {
        // Mirrors read(byte[]) with its own seed and flag slot 4. super.read goes straight to
        // in.read(bytes, offset, length) without entering this class's other reads.
        long seed = 139790473554467L;
        long errorBits = seed ^ 0x513035a28624L;
        long errorKey = errorBits >>> 16;
        int errorTag = (int) (errorBits << 48 >>> 48);
        long dataBits = seed ^ 0x7bafee2b9bccL;
        int dataHigh = (int) (dataBits >>> 32);
        int dataMid = (int) (dataBits << 32 >>> 48);
        int dataLow = (int) (dataBits << 48 >>> 48);
        long endBits = seed ^ 0x6e4fbef2c04cL;
        int endHigh = (int) (endBits >>> 48);
        int endMid = (int) (endBits << 16 >>> 32);
        int endLow = (int) (endBits << 48 >>> 48);
        int flag = flagReadRange(-1568633166280795942L, seed);
        int read = -1;
        IOException exception = null;
        try {
            read = super.read(bytes, offset, length);
        } catch (IOException iOException) {
            exception = iOException;
        }
        if (exception != null) {
            notifyError(errorKey, (short) errorTag, exception);
            if (flag == 0) {
                return read;
            }
        }
        if (flag != 0) {
            return read;
        }
        if (read == -1) {
            notifyEnd((short) endHigh, endMid, (short) endLow);
            return read;
        }
        if (read <= 0) {
            return read;
        }
        // Listeners get the caller's offset and the count actually read, so the new bytes are
        // bytes[offset] to bytes[offset + read - 1]; offset 10 with read 4 means indexes 10-13.
        notifyData(dataHigh, bytes, offset, (char) dataMid, read, dataLow);
        return read;
    }

    /*
     * Each notifier walks the listener list; a non-zero flag from the
     * bootstrap stops the walk after the first listener.
     */
    
    protected void notifyData(int keyHigh, byte[] bytes, int offset, char keyMid, int length, int keyLow) {
        // Rebuilds the 48-bit key from the read methods' pieces: high 0x1234, mid 0x5678 and low
        // 0x9ABC give 0x1234_5678_9ABC.
        long key = (long) keyHigh << 32
        	| (long) keyMid << 48 >>> 32
        	| (long) keyLow << 48 >>> 48;
        // The flag is taken once, before the loop, so a single value governs the whole
        // notification.
        int flag = flagData(8212142249908388630L, key);
        // The iterator, hasNext and next come from separate call sites in slots 6, 7 and 8, each
        // given the same key. An element that is not a ReadListener fails the cast with
        // ClassCastException.
        Iterator it = dataListeners(getListeners(), 8213132922634392552L, key);
        while (dataHasNext(it, 8210281322818724992L, key)) {
            ((ReadListener) dataNext(it, 8199838251691222913L, key)).onData(bytes, offset, length);
            if (flag != 0) {
                break;
            }
        }
    }

    protected void notifyEnd(short keyHigh, int keyMid, short keyLow) {
        // keyHigh is a short and may be negative, but << 48 pushes its sign extension off the top.
        // The << n >>> n pairs on the other pieces clear their upper bits the same way.
        long key = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
        int flag = flagEnd(3060044478369568918L, key);
        Iterator it = endListeners(getListeners(), 3061037075784075368L, key);
        while (endHasNext(it, 3058175854706900736L, key)) {
            ((ReadListener) endNext(it, 3047732508699294721L, key)).onEnd();
            if (flag != 0) {
                break;
            }
        }
    }

    protected void notifyByte(int keyHigh, byte keyMid, int value, int keyLow) {
        // value is the int from read(), normally 0-255; the key pieces carry 32, 8 and 24 bits.
        long key = (long) keyHigh << 32 | (long) keyMid << 56 >>> 32 | (long) keyLow << 40 >>> 40;
        int flag = flagByte(-7156983081203093940L, key);
        Iterator it = byteListeners(getListeners(), -7160509056218775886L, key);
        while (byteHasNext(it, -7157647730988381734L, key)) {
            ((ReadListener) byteNext(it, -7164796674104374565L, key)).onByte(value);
            if (flag != 0) {
                break;
            }
        }
    }

    protected void notifyError(long keyHigh, short keyLow, IOException ioException) {
        // keyHigh already holds the upper 48 bits as a long, so only the short needs masking back
        // to 16 unsigned bits.
        long key = keyHigh << 16 | (long) keyLow << 48 >>> 48;
        int flag = flagError(7791026428346982142L, key);
        // ioException goes to each listener unchanged, including null when close() arrives here
        // after a clean close.
        Iterator it = errorListeners(getListeners(), 7787500556682612224L, key);
        while (errorHasNext(it, 7789236977901730152L, key)) {
            ((ReadListener) errorNext(it, 7792221237161114217L, key)).onError(ioException);
            if (flag != 0) {
                break;
            }
        }
    }

    protected void notifyClose(byte keyHigh, int keyMid, int keyLow) {
        // Places the byte part in bits 56-63, keyMid in bits 24-55 and keyLow in bits 0-23.
        long key = (long) keyHigh << 56 | (long) keyMid << 32 >>> 8 | (long) keyLow << 40 >>> 40;
        int flag = flagNotifyClose(4644697754109702804L, key);
        Iterator it = closeListeners(getListeners(), 4645688152226751082L, key);
        while (closeHasNext(it, 4644024298236105986L, key)) {
            ((ReadListener) closeNext(it, 4632384683579020803L, key)).onClose();
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Returns the live list, not a copy, so each notifier sees every add or remove made before it
     * asks for its iterator. Subclasses may override this to supply another list.
     */
    protected List getListeners() {
        return this.listeners;
    }

    @Override
    public void close() {
        // Like the read methods, close() swallows the wrapped stream's IOException; listeners
        // learn of it only through notifyError.
        long seed = 131264573612357L;
        long errorBits = seed ^ 0x5971de6e4d42L;
        long errorKey = errorBits >>> 16;
        int errorTag = (int) (errorBits << 48 >>> 48);
        long closeBits = seed ^ 0x57cc7de06128L;
        int closeHigh = (int) (closeBits >>> 56);
        int closeMid = (int) (closeBits << 8 >>> 32);
        int closeLow = (int) (closeBits << 40 >>> 40);
        int flag = flagClose(2404095590924489660L, seed);
        IOException ioException = null;
        try {
            super.close();
        } catch (IOException iOException) {
            ioException = iOException;
        }
        // With flag 0, a clean close fires onClose and returns. A failed close, or any close with
        // a non-zero flag, goes on to notifyError with the caught exception, which is null after a
        // clean close.
        if (ioException == null) {
            notifyClose((byte) closeHigh, closeMid, closeLow);
            if (flag == 0) {
                return;
            }
        }
        notifyError(errorKey, (short) errorTag, ioException);
    }

    public void drain() {
        // Reads 8192 (0x2000) bytes at a time and discards them until read returns -1, so
        // listeners see every remaining chunk and the end event. An error with flag 0 also returns
        // -1 and ends the loop.
        byte[] buffer = new byte[0x2000];
        while(read(buffer) != -1);
    }

    /*
     * Lazily linked call sites, cached per index.
     */
    
    private static final class LinkageCell {
        /**
         * One slot per call site or handle, 26 in all, matching indices 0 to 25 used below; a new
         * call site needs a new index and a larger array. A slot holds either the linked value or
         * the error raised while linking it.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(26);

        final Object value;

        /**
         * Set instead of value when linking failed, so later uses rethrow this error rather than
         * link again.
         */
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;

        }

        static LinkageCell keep(int site, Object value, LinkageError error) {
            // compareAndSet lets only the first thread fill a slot. A thread that loses the race
            // drops its own cell and returns the winner's, so every caller uses one call site even
            // if two threads linked at once.
            cells.compareAndSet(site, null, new LinkageCell(value, error));
            return cells.get(site);

        }

        Object get() {
            // A failed link throws its stored error on every use, so the class keeps failing the
            // same way.
            if (error != null) throw error;
            return value;

        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                // args must be lookup, name and MethodType in that order, and args[2] is that
                // type. The returned CallSite's target must match it exactly because callers use
                // invokeExact.
                Object callSite = bootstrap.invokeWithArguments(args);
                // These runtime exceptions are caught below and wrapped in BootstrapMethodError.
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error fault) {
                throw fault;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                // Rejects bootstraps that cannot take a Lookup first plus at least one more
                // argument. The identity handle for args[2] then converts the bootstrap's result
                // to that class, failing if it does not fit.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error fault) {
                throw fault;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

        }

        static LinkageError failure(ReflectiveOperationException exception) {
            LinkageError result;
            // A LinkageError cause is returned as is. Otherwise the reflective exception maps to
            // its matching error, for example NoSuchMethodException to NoSuchMethodError, with
            // IncompatibleClassChangeError for other kinds. The new error's cause is the
            // underlying cause, or the exception itself if there is none.
            if (exception.getCause() instanceof LinkageError) result = (LinkageError) exception.getCause();
            else {
                result = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) result = new IllegalAccessError(exception.getMessage());
                if (exception instanceof NoSuchMethodException) result = new NoSuchMethodError(exception.getMessage());
                if (exception instanceof NoSuchFieldException) result = new NoSuchFieldError(exception.getMessage());
                result.initCause(exception.getCause() == null ? exception : exception.getCause());

            }

            return result;
        }

        /**
         * The unchecked cast to T lets a checked Throwable leave a method that declares none. It
         * never returns; the RuntimeException return type only lets callers write throw pass(x) so
         * the compiler treats the branch as ended.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }

    }

    private static void invokeNotifyStart(List list, long key, long seed) {
        // Every accessor below follows the same pattern: read the slot, on a miss link once and
        // cache either the result or the LinkageError, then call the target.
        LinkageCell call = LinkageCell.cells.get(0);
        if (call == null) {
            try {
                call = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00eb", startType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(0, null, error);
            }
        }
        // invokeExact requires the static argument and return types to equal startType() exactly.
        // list must stay typed as List and the call must remain a statement with a void result.
        try {
            ((CallSite) call.get()).getTarget().invokeExact(list, key, seed);
        } catch (Throwable cause) {
            // Any throwable from the target, checked or not, is rethrown unchanged through pass.
            throw LinkageCell.pass(cause);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle itself, so the reflective lookup of
        // DynamicBootstrap.a runs once; every other slot calls this before linking.
        LinkageCell handle = LinkageCell.cells.get(1);
        if (handle == null) {
            try {
                handle = LinkageCell.keep(1, MethodHandles.lookup().findStatic(DynamicBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                handle = LinkageCell.keep(1, null, LinkageCell.failure(cause));
            } catch (LinkageError error) {
                handle = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static MethodType bootstrapType() {
        // The usual bootstrap shape: the caller's lookup, a name and the requested type, returning
        // a CallSite.
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType startType() {
        // void (List, long, long). Sites that share a name are told apart by this type.
        return MethodType.methodType(Void.TYPE, new Class<?>[]{List.class, Long.TYPE, Long.TYPE});
    }

    private static int flagRead(long key, long seed) {
        // Slots 2-5, 9, 13, 17, 21 and 25 each link their own site even though they share a name
        // and intSiteType, so each flag method may get a different target.
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00ff", intSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            // The (int) cast is part of the call type for invokeExact; removing it or changing it
            // to long would fail with WrongMethodTypeException.
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodType intSiteType() {
        // int (long, long): every flag site takes a key and a seed.
        return MethodType.methodType(Integer.TYPE, new Class<?>[]{Long.TYPE, Long.TYPE});
    }

    private static int flagReadBuffer(long key, long seed) {
        // Slot 3, used only by read(byte[]).
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00ff", intSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static int flagReadRange(long key, long seed) {
        // Slot 4, used only by read(byte[], int, int).
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00ff", intSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static int flagData(long key, long seed) {
        // Slot 5, read once per notifyData call.
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00ff", intSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static Iterator dataListeners(List list, long key, long seed) {
        // Slot 6 yields the iterator that notifyData walks. Each element is then cast to
        // ReadListener, so the list should hold only those.
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00eb", iteratorType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (Iterator) ((CallSite) cell.get()).getTarget().invokeExact(list, key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodType iteratorType() {
        // Iterator (List, long, long), shared by the five listener-iterator sites.
        return MethodType.methodType(Iterator.class, new Class<?>[]{List.class, Long.TYPE, Long.TYPE});
    }

    private static boolean dataHasNext(Iterator iterator, long key, long seed) {
        // Slot 7 decides whether the data loop continues; the loop's only other exit is a non-zero
        // flag after the first listener.
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00eb", hasNextType())
                    ,null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(iterator, key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodType hasNextType() {
        return MethodType.methodType(Boolean.TYPE, new Class<?>[]{Iterator.class, Long.TYPE, Long.TYPE});
    }

    private static Object dataNext(Iterator iterator, long key, long seed) {
        // Slot 8 returns the next element as Object. The (Object) cast on the call is what makes
        // invokeExact match nextType().
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00eb", nextType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(iterator, key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodType nextType() {
        return MethodType.methodType(Object.class, new Class<?>[]{Iterator.class, Long.TYPE, Long.TYPE});
    }

    private static int flagEnd(long key, long seed) {
        // Slot 9. The end, byte, error and close groups follow the data group's layout: one flag
        // slot, then slots for the iterator, hasNext and next.
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00ff", intSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static Iterator endListeners(List list, long key, long seed) {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00eb", iteratorType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(10, null, error);
            }
        }
        try {
            return (Iterator) ((CallSite) cell.get()).getTarget().invokeExact(list, key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static boolean endHasNext(Iterator iterator, long key, long seed) {
        LinkageCell cell = LinkageCell.cells.get(11);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00eb", hasNextType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(11, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(iterator, key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static Object endNext(Iterator iterator, long key, long seed) {
        LinkageCell cell = LinkageCell.cells.get(12);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(12, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00eb", nextType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(12, null, error);
            }
        }
        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(iterator, key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static int flagByte(long key, long seed) {
        // Slot 13, for onByte, which fires once per single-byte read.
        LinkageCell cell = LinkageCell.cells.get(13);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(13, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00ff", intSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(13, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static Iterator byteListeners(List list, long key, long seed) {
        LinkageCell cell = LinkageCell.cells.get(14);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(14, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00eb", iteratorType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(14, null, error);
            }
        }
        try {
            return (Iterator) ((CallSite) cell.get()).getTarget().invokeExact(list, key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static boolean byteHasNext(Iterator iterator, long key, long seed) {
        LinkageCell cell = LinkageCell.cells.get(15);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(15, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00eb", hasNextType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(15, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(iterator, key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static Object byteNext(Iterator iterator, long key, long seed) {
        LinkageCell cell = LinkageCell.cells.get(16);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(16, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00eb", nextType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(16, null, error);
            }
        }
        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(iterator, key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static int flagError(long key, long seed) {
        // Slot 17. notifyError is reached from all three reads and from close.
        LinkageCell cell = LinkageCell.cells.get(17);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(17, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00ff", intSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(17, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static Iterator errorListeners(List list, long key, long seed) {
        LinkageCell cell = LinkageCell.cells.get(18);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(18, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00eb", iteratorType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(18, null, error);
            }
        }
        try {
            return (Iterator) ((CallSite) cell.get()).getTarget().invokeExact(list, key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static boolean errorHasNext(Iterator iterator, long key, long seed) {
        LinkageCell cell = LinkageCell.cells.get(19);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(19, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00eb", hasNextType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(19, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(iterator, key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static Object errorNext(Iterator iterator, long key, long seed) {
        LinkageCell cell = LinkageCell.cells.get(20);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(20, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00eb", nextType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(20, null, error);
            }
        }
        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(iterator, key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static int flagNotifyClose(long key, long seed) {
        // Slot 21, used by notifyClose; it is separate from slot 25, which close() reads before
        // closing the wrapped stream.
        LinkageCell cell = LinkageCell.cells.get(21);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(21, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00ff", intSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(21, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static Iterator closeListeners(List list, long key, long seed) {
        LinkageCell cell = LinkageCell.cells.get(22);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(22, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00eb", iteratorType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(22, null, error);
            }
        }
        try {
            return (Iterator) ((CallSite) cell.get()).getTarget().invokeExact(list, key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static boolean closeHasNext(Iterator iterator, long key, long seed) {
        LinkageCell cell = LinkageCell.cells.get(23);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(23, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00eb", hasNextType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(23, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(iterator, key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static Object closeNext(Iterator iterator, long key, long seed) {
        LinkageCell cell = LinkageCell.cells.get(24);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(24, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00eb", nextType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(24, null, error);
            }
        }
        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(iterator, key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static int flagClose(long key, long seed) {
        // Slot 25 is the last index the 26-slot array allows.
        LinkageCell cell = LinkageCell.cells.get(25);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(25, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00ff", intSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(25, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }
}
