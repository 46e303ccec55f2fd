/*
 * Forwards bytes to the stream returned by target(), counting them and calling advance before
 * every write, so a subclass is told through emit when a write would take the count past limit.
 * When the call site flag is false, finished makes that over-limit report happen once; a flag from
 * a lazily linked call site can change the path, and isFull uses a second such flag to choose its
 * comparison. The nested CallSiteLinker links both sites once through a bootstrap method on
 * DynamicBootstrap and caches each result or failure in a shared atomic table.
 */
package fuck_you;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class StreamBase extends OutputStream {
    
    private final int limit;
    /**
     * Bytes forwarded so far; as a long, count + length in advance cannot overflow against the int
     * limit.
     */
    private long count;
    /**
     * Set once advance has reported going over the limit; on the false-flag path it stops every
     * later report.
     */
    private boolean finished;

    public StreamBase(int limit) {
        this.limit = limit;
    }
    
    // OutputStream
    
    @Override
    public void write(int value) throws IOException {
        // The key is split the way advance expects: its upper 56 bits shifted down, and its low 8
        // bits as a signed byte.
        long key = 0x6554956dda76L ^ 0x6574c7c9456aL;
        this.advance(key >>> 8, (byte) (key << 56 >>> 56), 1);
        // advance does not block the write: the bytes go to target() and are counted whether or
        // not emit ran, unless advance or emit throws.
        target().write(value);
        count++;
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        long key = 0x1f8f6db504a0L ^ 0x1faf3f119bbcL;
        // A null buffer fails on buffer.length before anything is written or counted.
        this.advance(key >>> 8, (byte) (key << 56 >>> 56), buffer.length);
        target().write(buffer);
        count += buffer.length;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        long key = 0x61252dd90fceL ^ 0x61057f7d90d2L;
        this.advance(key >>> 8, (byte) (key << 56 >>> 56), length);
        target().write(buffer, offset, length);
        // count grows by length, not by the array size, matching what advance checked.
        count += length;
    }
    
    @Override
    public void flush() throws IOException {
        target().flush();
    }
    
    @Override
    public void close() throws IOException {
        // A failing flush is ignored so that target() is still closed; an exception from close
        // itself propagates.
        try {
            flush();
        } catch (IOException ignore) {
        }
        target().close();
    }
    
    // StreamBase
    
    public int getLimit() {
        return limit;
    }

    public long getCount() {
        return count;
    }
    
    public boolean isFull() {
        // Long.compare gives -1, 0 or 1. With the flag false, only a count above limit gives 1, so
        // count 11 against limit 10 is full and count 10 is not. With the flag true, -1 and 1 both
        // have the low bit set, so any count other than limit reports true.
        boolean flag = isFullSite(1019166000245983535L, 55128488021510L);
        int cmp = Long.compare(this.count, this.limit);
        if (!flag) {
            cmp = cmp > 0 ? 1 : 0;
        }
        return (cmp & 1) != 0;
    }
    
    protected void advance(long key, byte keyByte, int length) {
        // Rebuild the full key, then split it into the emitted type and value
        long fullKey = key << 8 | (long) keyByte << 56 >>> 56;
        long mixed = fullKey ^ 0x429219a4c022L;
        // The type is the top 8 bits of the mixed key and the value is the low 56 bits; a mixed
        // key of 0x0100000000000005 gives type 1 and value 5.
        int type = (int) (mixed >>> 56);
        long value = mixed << 8 >>> 8;
        boolean flag = advanceSite(-6971858027061716939L, fullKey);
        int state;
        // With the flag true, state is 1 only when finished is already set, so emit fires again
        // with the same type and value and the count is not compared.
        if (flag) {
            state = finished ? 1 : 0;
        } else {
            if (finished) {
                return;
            }
            // A low key byte of 0, or of 0x80 and above, reads as zero or negative here; such keys
            // report type 0 with the value on each call until finished is set, without checking
            // the count.
            if (keyByte <= 0) {
                emit((byte) 0, value);
                return;
            }
            // Over only if the write would pass the limit: with limit 10 and count 8, length 2
            // gives 0 and returns, while length 3 gives 1 and reports.
            state = Long.compare(count + length, limit);
        }
        if (state <= 0) {
            return;
        }
        // finished is set before emit, so a throwing emit still ends later reports on the
        // false-flag path.
        finished = true;
        emit((byte) type, value);
    }

    /**
     * Called for every write, flush and close; the subclass supplies the stream.
     */
    protected abstract OutputStream target();
    
    protected abstract void emit(byte type, long value);

    /**
     * Links slot 0 on first use and invokes it with the two longs; a cached failure is rethrown
     * from get() on each call.
     */
    private static boolean isFullSite(long first, long second) {
        CallSiteLinker linked = CallSiteLinker.sites.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00ff", booleanSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 1 is shared by both sites; a reflective lookup failure becomes the matching
     * LinkageError through failure() before it is cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.sites.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(DynamicBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType booleanSiteType() {
        Class<?>[] parameters = {long.class, long.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Same as isFullSite but kept in slot 2, so each site is linked separately.
     */
    private static boolean advanceSite(long first, long second) {
        CallSiteLinker linked = CallSiteLinker.sites.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00ff", booleanSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same linker as in LimitedReader, with its own table: slots 0 and 2 hold the call sites, and
     * slot 1 holds the bootstrap handle.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> sites = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // The first entry stored wins; a thread that loses the race gets that entry back.
            sites.compareAndSet(index, null, new CallSiteLinker(value, error));
            return sites.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Unless the bootstrap returns a CallSite of exactly the requested type, it fails with
         * ClassCastException or WrongMethodTypeException, wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object made;
            try {
                made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
            return made;
        }

        /**
         * Checks that the bootstrap takes a Lookup first among at least two parameters, then casts
         * its result to the class in arguments[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            Object result;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                result = MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
            return result;
        }

        /**
         * A LinkageError cause is returned unchanged; otherwise the exception type chooses the
         * error, defaulting to IncompatibleClassChangeError, with the cause or the exception
         * itself attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable unchecked, so checked exceptions from a call site target leave
         * without a throws declaration.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
