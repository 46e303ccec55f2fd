/*
 * Wraps a Reader so that at most limit characters pass through it, counting consumed characters in
 * position and also ending reads once an active mark's read-ahead count is used up. read() is the
 * only path to the source: the array read loops over it, and both first ask a lazily linked call
 * site for a flag that can cut the read short. The nested CallSiteLinker links those sites once,
 * through a bootstrap method looked up on DynamicBootstrap, and keeps each result or failure in a
 * shared atomic table that later calls reuse.
 */
package fuck_you;

import java.io.IOException;
import java.io.Reader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LimitedReader extends Reader {

    private final Reader source;
    private final int limit;
    /**
     * Characters consumed so far; it is incremented before each source read, and reset sets it
     * back to mark.
     */
    private int position;
    /**
     * Position saved by the last mark call, or -1 when none was made, which turns off the
     * read-ahead check in read().
     */
    private int mark;
    private int markOffset;
    
    /**
     * No argument checks: a limit of zero or below makes every read return -1 at once, because
     * position starts at 0.
     */
    public LimitedReader(Reader reader, int limit) {
        this.position = 0;
        this.mark = -1;
        this.source = reader;
        this.limit = limit;
    }
    
    // Reader
    
    @Override
    public void close() throws IOException {
        source.close();
    }
    
    @Override
    public void reset() throws IOException {
        // The count goes back to the marked position, so the limit and read-ahead checks are
        // measured from there again.
        this.position = this.mark;
        source.reset();
    }
    
    @Override
    public void mark(int n) throws IOException {
        // markOffset is the read-ahead count n. mark(10) at position 4 gives markOffset 10,
        // so reads stop once position - 4 reaches 10, which is at position 14.
        this.markOffset = n;
        this.mark = this.position;
        source.mark(n);
    }
    
    @Override
    public int read() {
        try {
            // A nonzero flag from the linked call site makes read() return the current position
            // instead of a character, without touching the source or the counters.
            int flag = readSite(-980332856695537532L, 87017219158653L);
            if (flag != 0) {
                return this.position;
            }
            // End of stream is reported without calling the source; with limit 3, the fourth call
            // sees position 3 and returns -1.
            if (this.position >= this.limit) {
                return -1;
            }
            // Past the read-ahead limit of an active mark
            if (this.mark >= 0 && this.position - this.mark >= this.markOffset) {
                return -1;
            }
            // The count moves before the source read, so this call is counted even when the source
            // itself returns -1.
            this.position++;
            return source.read();
        } catch (Throwable thrown) {
            // An IOException from the source leaves through rethrow, because this override
            // declares no checked exception.
            throw rethrow(thrown);
        }
    }
    
    @Override
    public int read(final char[] cbuf, final int off, final int len) {
        // Fetched once per call, before the loop; when it is nonzero, the loop stops after its
        // first read() and the method returns len.
        int flag = readBufferSite(-8908934122180987204L, 137231408858181L);
        int i = 0;
        while (i < len) {
            final int cp = read();
            if (flag != 0) {
                break;
            }
            if (cp != -1) {
                cbuf[off + i] = (char) cp;
                i++;
            } else {
                // With len 5 and two characters left, cbuf gets two characters and 2 is returned;
                // -1 only when nothing was stored.
                return (0 != i) ? i : -1;
            }
        }
        // Every slot was filled; len 0 skips the loop and returns 0.
        return len;
    }

    // Lets checked exceptions pass through methods that do not declare them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links call site slot 0 on first use, then invokes its target with the two longs; a linking
     * failure is cached in the slot and rethrown by get() on every later call.
     */
    private static int readSite(long first, long second) {
        CallSiteLinker linked = CallSiteLinker.sites.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00ff", intSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 1 is shared by both sites; a reflective lookup failure is turned into the matching
     * LinkageError by failure() before it is cached.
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

    private static MethodType intSiteType() {
        Class<?>[] parameters = {long.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Same lazy linking as readSite, kept in slot 2 so each site has its own call site.
     */
    private static int readBufferSite(long first, long second) {
        CallSiteLinker linked = CallSiteLinker.sites.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u00ff", intSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it; get() returns the
     * first or throws the second.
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
            // compareAndSet keeps only the first entry stored; a thread that loses the race gets
            // the winner's entry back, so all callers share one result.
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
         * Calls the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals the MethodType in arguments[2]; any throwable that is not an Error is
         * wrapped in BootstrapMethodError.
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
         * Requires a bootstrap whose first parameter, of at least two, is a Lookup, then passes
         * its result through an identity handle of the class in arguments[2], which casts it to
         * that class.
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
         * A LinkageError cause is returned as is; otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         * IncompatibleClassChangeError, and the original cause or the exception itself is
         * attached.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
