/*
 * Keeps one file's place in a tree of nodes (a parent link and an optional children array) plus a
 * snapshot of that file's name, existence, directory flag, modification time and length. refresh
 * reads the file again, stores the new snapshot and reports whether it differs from the previous
 * one; createChild links a new node back to this one, and getDepth walks those links upward. Name
 * and length access, and the integer flags that steer several branches, go through static helpers
 * that link a call site once through a bootstrap handle and cache it in a static array of sixteen
 * cells, so all instances share the same targets.
 */
package fuck_you;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Serializable, so the instance fields below are the stored state; the static cache inside
 * CallLinker is not part of it.
 */
public class FileNode implements java.io.Serializable {
    private static final long serialVersionUID = -2505664948818681153L;
    /**
     * Shared zero-length array that getChildren returns in place of a null children field, so
     * callers can loop over the result without a null check.
     */
    static final FileNode[] EMPTY_CHILDREN = {};
    /**
     * Stays null for a root node; getDepth counts how many of these links lead up to a null.
     */
    private FileNode parent = null;
    /**
     * Holds whatever array setChildren was given, by reference; nothing in this class fills it, so
     * it stays null until a caller sets it.
     */
    private FileNode[] children;
    /**
     * Set only in the constructor; refresh takes its File as an argument and never changes this
     * field.
     */
    private java.io.File file;
    /**
     * No method of this class reads or writes this field directly; the constructor, refresh,
     * getName and setName go through linked call sites instead.
     */
    private String name;
    private boolean exists;
    private boolean directory;
    /**
     * Zero whenever the last refresh found the file missing.
     */
    private long lastModified;
    /**
     * Like name, never accessed directly here; refresh, getLength and setLength pass through call
     * sites.
     */
    private long length;
    public static int counter;
    /**
     * Message for the IllegalArgumentException thrown when the constructor gets a null file; built
     * once in the static block below.
     */
    private static final String nullFileMessage;

    static {
        // Each character is XORed with a key picked by its position modulo 7, so the keys repeat
        // every seven characters; for example index 9 gives 9 % 7 = 2 and so key 15.
        char[] chars = "".toCharArray();
        int count = chars.length;
        int index = 0;

        while (index < count) {
            char current = chars[index];
            char key;
            switch(index % 7) {
            case 0:
                key = 106;
                break;
            case 1:
                key = 32;
                break;
            case 2:
                key = 15;
                break;
            case 3:
                key = 86;
                break;
            case 4:
                key = 7;
                break;
            case 5:
                key = 108;
                break;
            default:
                key = 88;
            }

            chars[index] = (char)(current ^ key);
            ++index;
        }

        // Assigned exactly once, as a static final field requires; interning makes every use refer
        // to one shared instance.
        nullFileMessage = (new String(chars)).intern();
    }

    /**
     * Builds a root node by passing a null parent.
     */
    public FileNode(java.io.File file) {
        this(null, file);
    }

    /**
     * The constructor sets only file, parent and name; exists, directory, lastModified and length
     * keep their defaults until refresh is first called.
     */
    public FileNode(FileNode parent, java.io.File file) {
        long seed = 94669672744510L;
        long flagKey = 438059242067235541L;
        long nameKey = 443032647692846460L;
        // Only on the zero-flag path are the file and parent stored and a null file rejected.
        if (constructorFlag(flagKey, seed) == 0) {
            if (file != null) {
                this.file = file;
                this.parent = parent;
                // The node's name starts as the last path element that File.getName returns.
                constructorSetName(this, file.getName(), nameKey, seed);
            } else {
                throw new IllegalArgumentException(nullFileMessage);
            }
        }
    }

    /**
     * Reloads the snapshot from the given file and returns whether it changed since the last
     * refresh; a first refresh of an existing file returns true because the defaults were false
     * and zero.
     */
    public boolean refresh(java.io.File file) {
        long seed = 129589494249496L;
        long flagKey = 8661107393482779891L;
        long lengthKey = 8648496211299426300L;
        long nameKey = 8647988938592516954L;
        long toggleKey = 8664120336376842385L;
        // The old values must be captured before any field is overwritten below, or the comparison
        // at the end would only see the new snapshot.
        boolean oldExists = this.exists;
        long oldLastModified = this.lastModified;
        // A non-zero flag switches to the alternate path below.
        int flag = refreshFlag(flagKey, seed);
        boolean oldDirectory = this.directory;
        // The old length is read through its call site, since length is not touched directly in
        // this class.
        long oldLength = refreshOldLength(this, lengthKey, seed);

        refreshSetName(this, file.getName(), nameKey, seed);
        this.exists = file.exists();
        // Starting from exists means a missing path can never count as a directory, and
        // isDirectory is only asked of a path that exists.
        boolean directory = this.exists;
        if (flag == 0 && directory) {
            directory = file.isDirectory();
        }

        this.directory = directory;
        // A missing file records 0 rather than asking the file system.
        this.lastModified = this.exists ? file.lastModified() : 0L;

        long length;
        if (flag == 0) {
            // On this path directories and missing paths both record a length of 0; only existing
            // plain files report File.length.
            length = this.exists && !this.directory ? file.length() : 0L;
        } else {
            length = !this.exists ? file.length() : 0L;
        }

        refreshSetLength(this, length, lengthKey, seed);

        boolean changed;
        if (flag != 0) {
            changed = this.exists;
        } else {
            // Any one of the four differing counts as a change; the name is not compared. Example:
            // a file deleted since the last refresh flips exists from true to false and resets
            // lastModified to 0, so this returns true, and a second call with nothing changed on
            // disk returns false.
            changed = this.exists != oldExists
                    || this.lastModified != oldLastModified
                    || this.directory != oldDirectory
                    || refreshNewLength(this, lengthKey, seed) != oldLength;
        }

        if (flag != 0) {
            refreshSetToggle(!refreshToggle(toggleKey, seed), toggleKey, seed);
        }

        return changed;
    }

    /**
     * The child points back to this node, but it is not added to this node's children array; the
     * caller must do that through setChildren.
     */
    public FileNode createChild(java.io.File file) {
        return new FileNode(this, file);
    }

    public FileNode getParent() {
        return this.parent;
    }

    /**
     * Recurses once per ancestor: a root gives 0, its child 1, a grandchild 2, so the cost grows
     * with the depth.
     */
    public int getDepth() {
        long seed = 75462201833052L;
        long flagKey = -687258313004260681L;
        if (depthFlag(flagKey, seed) == 0) {
            if (this.parent == null) {
                return 0;
            }
        }

        return this.parent.getDepth() + 1;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this node.
     */
    public FileNode[] getChildren() {
        long seed = 24778936260470L;
        long flagKey = -7540138361685015651L;
        int flag = childrenFlag(flagKey, seed);
        if (flag == 0) {
            if (this.children == null) {
                return EMPTY_CHILDREN;
            }
        }

        return this.children;
    }

    public void setChildren(FileNode[] children) {
        this.children = children;
    }

    public java.io.File getFile() {
        return this.file;
    }

    /**
     * Reads the name through the call site cached in cell 12.
     */
    public String getName() {
        long seed = 89111881257288L;
        long key = 1248606269931131402L;
        return getNameSite(this, key, seed);
    }

    /**
     * Writes the name through the call site cached in cell 13.
     */
    public void setName(String name) {
        long seed = 82533241933560L;
        long key = 5684645345574014394L;
        setNameSite(this, name, key, seed);
    }

    public long getLastModified() {
        return this.lastModified;
    }

    /**
     * Overwrites the snapshot directly, so the next refresh compares against this value rather
     * than what was last read from disk.
     */
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Reads the length through the call site cached in cell 14.
     */
    public long getLength() {
        long seed = 30276993880716L;
        long key = 1338078363153216872L;
        return getLengthSite(this, key, seed);
    }

    /**
     * Writes the length through the call site cached in cell 15; like the other setters, this
     * changes what the next refresh compares against.
     */
    public void setLength(long length) {
        long seed = 25074873716240L;
        long key = -3599006767366411788L;
        setLengthSite(this, length, key, seed);
    }

    public boolean isExists() {
        return this.exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public boolean isDirectory() {
        return this.directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    // Each call helper links its own call site on first use and then invokes its target.
    private static int constructorFlag(long key, long seed) {
        // Uses cell 0 only; a null cell means it has not been linked yet. A linking failure is
        // stored as well, so later calls rethrow the same LinkageError instead of trying to link
        // again.
        CallLinker linked = CallLinker.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap gets this class's lookup, an empty name and the (long, long) int
                // type; site rejects a result whose target has a different type.
                linked = CallLinker.keep(0, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfLongsType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call to match the target type exactly, which is why the result
            // is cast straight to int.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            // Any throwable, checked or not, passes on to the caller unchanged.
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle for DynamicBootstrap.a, looked up once; a reflective failure is
     * turned into a LinkageError and kept, so each later call rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinker linked = CallLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinker.keep(1, MethodHandles.lookup().findStatic(DynamicBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinker.keep(1, null, CallLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallLinker.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Matches the standard bootstrap signature of lookup, name and method type, returning a
     * CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Shared by the flag helpers in cells 0, 3, 10 and 11.
     */
    private static MethodType intOfLongsType() {
        Class<?>[] parameters = {long.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Cell 2; each helper owns one cell index, and two helpers sharing one would hand each other
     * call sites of the wrong type.
     */
    private static void constructorSetName(FileNode node, String name, long key, long seed) {
        CallLinker linked = CallLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinker.keep(2, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", setNameType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(2, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(node, name, key, seed);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Shared by the name setters in cells 2, 5 and 13.
     */
    private static MethodType setNameType() {
        Class<?>[] parameters = {FileNode.class, String.class, long.class, long.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static int refreshFlag(long key, long seed) {
        CallLinker linked = CallLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinker.keep(3, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfLongsType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(3, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Cell 4; reads the length before refresh overwrites it.
     */
    private static long refreshOldLength(FileNode node, long key, long seed) {
        CallLinker linked = CallLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinker.keep(4, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", longOfNodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(4, null, error);
            }
        }

        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(node, key, seed);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Shared by the length readers in cells 4, 7 and 14.
     */
    private static MethodType longOfNodeType() {
        Class<?>[] parameters = {FileNode.class, long.class, long.class};
        return MethodType.methodType(long.class, parameters);
    }

    private static void refreshSetName(FileNode node, String name, long key, long seed) {
        CallLinker linked = CallLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinker.keep(5, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", setNameType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(5, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(node, name, key, seed);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Cell 6; stores the length that refresh worked out.
     */
    private static void refreshSetLength(FileNode node, long value, long key, long seed) {
        CallLinker linked = CallLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinker.keep(6, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", setLengthType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(6, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(node, value, key, seed);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Shared by the length setters in cells 6 and 15.
     */
    private static MethodType setLengthType() {
        Class<?>[] parameters = {FileNode.class, long.class, long.class, long.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 7; reads the length again after it is stored, for the comparison in refresh.
     */
    private static long refreshNewLength(FileNode node, long key, long seed) {
        CallLinker linked = CallLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinker.keep(7, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", longOfNodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(7, null, error);
            }
        }

        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(node, key, seed);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Cell 8; reads the boolean that refresh inverts.
     */
    private static boolean refreshToggle(long key, long seed) {
        CallLinker linked = CallLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinker.keep(8, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfLongsType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(8, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static MethodType booleanOfLongsType() {
        Class<?>[] parameters = {long.class, long.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Cell 9; writes back the inverted boolean.
     */
    private static void refreshSetToggle(boolean value, long key, long seed) {
        CallLinker linked = CallLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinker.keep(9, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", setBooleanType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(9, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(value, key, seed);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static MethodType setBooleanType() {
        Class<?>[] parameters = {boolean.class, long.class, long.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 10; steers whether getDepth tests for a null parent.
     */
    private static int depthFlag(long key, long seed) {
        CallLinker linked = CallLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallLinker.keep(10, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfLongsType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(10, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Cell 11; steers whether getChildren swaps a null array for the empty one.
     */
    private static int childrenFlag(long key, long seed) {
        CallLinker linked = CallLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallLinker.keep(11, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfLongsType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(11, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Cell 12; the target must return a String for invokeExact to match.
     */
    private static String getNameSite(FileNode node, long key, long seed) {
        CallLinker linked = CallLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallLinker.keep(12, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfNodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(node, key, seed);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static MethodType stringOfNodeType() {
        Class<?>[] parameters = {FileNode.class, long.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static void setNameSite(FileNode node, String name, long key, long seed) {
        CallLinker linked = CallLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallLinker.keep(13, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", setNameType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(13, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(node, name, key, seed);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static long getLengthSite(FileNode node, long key, long seed) {
        CallLinker linked = CallLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = CallLinker.keep(14, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", longOfNodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(14, null, error);
            }
        }

        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(node, key, seed);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    private static void setLengthSite(FileNode node, long value, long key, long seed) {
        CallLinker linked = CallLinker.cells.get(15);
        if (linked == null) {
            try {
                linked = CallLinker.keep(15, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", setLengthType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(15, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(node, value, key, seed);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    // Caches each linked call site or bootstrap handle, or the error raised while linking it.
    private static final class CallLinker {
        final Object value;
        final LinkageError error;
        /**
         * One cell for each index from 0 to 15; the helpers above use every one of them.
         */
        static final AtomicReferenceArray<CallLinker> cells = new AtomicReferenceArray<>(16);

        CallLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only if the cell is still empty, so when threads race,
         * all of them end up with the first stored entry; reading the cell again hands the losers
         * the winner's value.
         */
        static CallLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinker(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure takes precedence over the value, so a cell that failed to link throws
         * on every use.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The arguments are lookup, name and method type, in that order, which is why arguments[2]
         * is the type the target must match. Errors pass through unchanged, and any other
         * throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Uses the cause directly when it is already a LinkageError; otherwise it picks the
         * matching error by exception type. For example, a NoSuchMethodException becomes a
         * NoSuchMethodError with the same message, and its cause is set to the exception itself
         * when that exception has no cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                error = thrown instanceof IllegalAccessException ? new IllegalAccessError(thrown.getMessage()) : error;
                error = thrown instanceof NoSuchMethodException ? new NoSuchMethodError(thrown.getMessage()) : error;
                error = thrown instanceof NoSuchFieldException ? new NoSuchFieldError(thrown.getMessage()) : error;
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * The cast to T is erased, so any throwable, checked ones included, leaves without
         * wrapping. The method never returns; the RuntimeException return type only lets callers
         * write throw in front of the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
