package fuck_you;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FileNode implements java.io.Serializable {
    private static final long serialVersionUID = -2505664948818681153L;
    static final FileNode[] EMPTY_CHILDREN = {};
    private FileNode parent = null;
    private FileNode[] children;
    private java.io.File file;
    private String name;
    private boolean exists;
    private boolean directory;
    private long lastModified;
    private long length;
    public static int counter;
    private static final String nullFileMessage;

    static {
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

        nullFileMessage = (new String(chars)).intern();
    }

    public FileNode(java.io.File file) {
        this((FileNode)null, file);
    }

    public FileNode(FileNode parent, java.io.File file) {
        long seed = 94669672744510L;
        long flagKey = 438059242067235541L;
        long nameKey = 443032647692846460L;
        if (callIntFlag(flagKey, seed) == 0) {
            if (file != null) {
                this.file = file;
                this.parent = parent;
                callSetName(this, file.getName(), nameKey, seed);
            } else {
                throw new IllegalArgumentException(nullFileMessage);
            }
        }
    }

    public boolean refresh(java.io.File file) {
        long seed = 129589494249496L;
        long flagKey = 8661107393482779891L;
        long lengthKey = 8648496211299426300L;
        long nameKey = 8647988938592516954L;
        long toggleKey = 8664120336376842385L;
        boolean oldExists = this.exists;
        long oldLastModified = this.lastModified;
        // A non-zero flag switches to the alternate path below.
        int flag = callIntFlag2(flagKey, seed);
        boolean oldDirectory = this.directory;
        long oldLength = callLong(this, lengthKey, seed);

        callSetName2(this, file.getName(), nameKey, seed);
        this.exists = file.exists();
        boolean directory = this.exists;
        if (flag == 0 && directory) {
            directory = file.isDirectory();
        }

        this.directory = directory;
        this.lastModified = this.exists ? file.lastModified() : 0L;

        long length;
        if (flag == 0) {
            length = this.exists && !this.directory ? file.length() : 0L;
        } else {
            length = !this.exists ? file.length() : 0L;
        }

        callSetLength(this, length, lengthKey, seed);

        boolean changed;
        if (flag != 0) {
            changed = this.exists;
        } else {
            changed = this.exists != oldExists
                    || this.lastModified != oldLastModified
                    || this.directory != oldDirectory
                    || callLong2(this, lengthKey, seed) != oldLength;
        }

        if (flag != 0) {
            callSetBoolean(!callBoolean(toggleKey, seed), toggleKey, seed);
        }

        return changed;
    }

    public FileNode createChild(java.io.File file) {
        FileNode child = new FileNode(this, file);
        return child;
    }

    public FileNode getParent() {
        return this.parent;
    }

    public int getDepth() {
        long seed = 75462201833052L;
        long flagKey = -687258313004260681L;
        if (callIntFlag3(flagKey, seed) == 0) {
            if (this.parent == null) {
                return 0;
            }
        }

        FileNode node = this.parent;
        return node.getDepth() + 1;
    }

    public FileNode[] getChildren() {
        long seed = 24778936260470L;
        long flagKey = -7540138361685015651L;
        FileNode[] result;
        int flag = callIntFlag4(flagKey, seed);
        if (flag == 0) {
            if (this.children == null) {
                result = EMPTY_CHILDREN;
                return result;
            }
        }

        result = this.children;
        return result;
    }

    public void setChildren(FileNode[] children) {
        this.children = children;
    }

    public java.io.File getFile() {
        return this.file;
    }

    public String getName() {
        long seed = 89111881257288L;
        long key = 1248606269931131402L;
        String result = callGetName(this, key, seed);
        return result;
    }

    public void setName(String name) {
        long seed = 82533241933560L;
        long key = 5684645345574014394L;
        callSetName3(this, name, key, seed);
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getLength() {
        long seed = 30276993880716L;
        long key = 1338078363153216872L;
        long result = callGetLength(this, key, seed);
        return result;
    }

    public void setLength(long length) {
        long seed = 25074873716240L;
        long key = -3599006767366411788L;
        callSetLength2(this, length, key, seed);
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
    private static int callIntFlag(long key, long seed) {
        CallLinker linked = CallLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinker.keep(0, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfLongsType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(0, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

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

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType intOfLongsType() {
        Class<?>[] parameters = {long.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static void callSetName(FileNode node, String name, long key, long seed) {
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

    private static MethodType setNameType() {
        Class<?>[] parameters = {FileNode.class, String.class, long.class, long.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static int callIntFlag2(long key, long seed) {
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

    private static long callLong(FileNode node, long key, long seed) {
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

    private static MethodType longOfNodeType() {
        Class<?>[] parameters = {FileNode.class, long.class, long.class};
        return MethodType.methodType(long.class, parameters);
    }

    private static void callSetName2(FileNode node, String name, long key, long seed) {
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

    private static void callSetLength(FileNode node, long value, long key, long seed) {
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

    private static MethodType setLengthType() {
        Class<?>[] parameters = {FileNode.class, long.class, long.class, long.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static long callLong2(FileNode node, long key, long seed) {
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

    private static boolean callBoolean(long key, long seed) {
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

    private static void callSetBoolean(boolean value, long key, long seed) {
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

    private static int callIntFlag3(long key, long seed) {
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

    private static int callIntFlag4(long key, long seed) {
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

    private static String callGetName(FileNode node, long key, long seed) {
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

    private static void callSetName3(FileNode node, String name, long key, long seed) {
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

    private static long callGetLength(FileNode node, long key, long seed) {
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

    private static void callSetLength2(FileNode node, long value, long key, long seed) {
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
        static final AtomicReferenceArray<CallLinker> cells = new AtomicReferenceArray(16);

        CallLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinker keep(int cell, Object value, LinkageError error) {
            return (cells.compareAndSet(cell, (CallLinker)null, new CallLinker(value, error)) ? (CallLinker)cells.get(cell) : (CallLinker)cells.get(cell));
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                } else if (!((java.lang.invoke.CallSite)made).getTarget().type().equals(arguments[2])) {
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

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                error = (LinkageError)(thrown instanceof IllegalAccessException ? new IllegalAccessError(thrown.getMessage()) : error);
                error = (LinkageError)(thrown instanceof NoSuchMethodException ? new NoSuchMethodError(thrown.getMessage()) : error);
                error = (LinkageError)(thrown instanceof NoSuchFieldException ? new NoSuchFieldError(thrown.getMessage()) : error);
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError)error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
