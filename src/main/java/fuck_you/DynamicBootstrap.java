package fuck_you;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

/**
 * Links the call sites of every class. A site's last two arguments are (siteKey, methodKey);
 * (siteKey ^ methodKey) & 0xFFFFFFFFFFFF is the id of the member it stands for. The id is known
 * only at the first call, so a site links itself then.
 */
public final class DynamicBootstrap {

    /** The static boolean flag that StreamBase reads and FileNode.refresh toggles. */
    static boolean flag;

    /** Rows of id, owner and name: a field, or a method when its parameter types follow. */
    private static final Object[][] MEMBERS = {
        {0x6751bd6b32f9L, FileNode.class, "counter"},
        {0x617d923fbbd5L, FileNode.class, "counter"},
        {0x1a9549c994ebL, FileNode.class, "counter"},
        {0xfc304a234729L, DynamicBootstrap.class, "flag"},
        {0x5656fb3fb089L, DynamicBootstrap.class, "flag"},
        {0xa1c285950342L, FileNode.class, "name"},
        {0xd4a7e41527e4L, FileNode.class, "length"},
        {0xe4fb8428476eL, String.class, "equals", new Class<?>[] {Object.class}},
        {0x6f1b8dee707fL, Object.class, "equals", new Class<?>[] {Object.class}},
        {0x3554aa627c19L, StringBuffer.class, "substring", new Class<?>[] {int.class, int.class}},
        {0xedb94cf27d80L, String.class, "substring", new Class<?>[] {int.class, int.class}},
        {0xab22bb588b0fL, Class.class, "forName", new Class<?>[] {String.class, boolean.class, ClassLoader.class}},
        {0x15553962100eL, Charset.class, "forName", new Class<?>[] {String.class}},
        {0x4af23d38eff1L, List.class, "clear", new Class<?>[0]},
        {0xec6ca51f2207L, List.class, "iterator", new Class<?>[0]},
        {0xc3d0970d156fL, Iterator.class, "hasNext", new Class<?>[0]},
        {0xa9fd9018566eL, Iterator.class, "next", new Class<?>[0]},
    };

    private static final MethodHandle LINK;

    static {
        try {
            LINK = MethodHandles.lookup().findStatic(DynamicBootstrap.class, "link",
                    MethodType.methodType(Object.class, MutableCallSite.class, MethodHandles.Lookup.class, Object[].class));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static CallSite a(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        site.setTarget(MethodHandles.insertArguments(LINK, 0, site, lookup)
                .asCollector(Object[].class, type.parameterCount()).asType(type));
        return site;
    }

    /** Works out the member from the keys, makes it the site's target and calls it. */
    private static Object link(MutableCallSite site, MethodHandles.Lookup lookup, Object[] arguments) throws Throwable {
        MethodType type = site.type();
        int keys = type.parameterCount() - 2;
        long id = ((Long) arguments[keys] ^ (Long) arguments[keys + 1]) & 0xFFFFFFFFFFFFL;
        MethodHandle member = null;
        for (Object[] row : MEMBERS) {
            if ((Long) row[0] != id) {
                continue;
            }
            Class<?> owner = (Class<?>) row[1];
            if (row.length > 3) {
                member = lookup.unreflect(owner.getMethod((String) row[2], (Class<?>[]) row[3]));
            } else if (type.returnType() == void.class) {
                member = lookup.unreflectSetter(owner.getDeclaredField((String) row[2]));
            } else {
                member = lookup.unreflectGetter(owner.getDeclaredField((String) row[2]));
            }
        }
        if (member == null) {
            throw new IncompatibleClassChangeError("no member for id " + Long.toHexString(id));
        }
        MethodHandle target = MethodHandles.dropArguments(member.asType(type.dropParameterTypes(keys, keys + 2)),
                keys, long.class, long.class);
        site.setTarget(target);
        return target.invokeWithArguments(arguments);
    }
}
