/*
 * Reads objects from a stream while resolving each described class and each proxy interface
 * through a supplied ClassLoader, falling back to ObjectInputStream's default lookup when that
 * fails. Class names pass through NameDecoder.decode and then go to call sites that
 * DynamicBootstrap.a produces at run time. Each site is linked once into a static cache cell and
 * reused by later calls on any instance. Cell 1 holds the bootstrap handle and cells 0, 2 and 3
 * hold the sites behind resolveClassSite, intSite and resolveProxySite. A link failure is stored
 * too, so every later call rethrows the same LinkageError.
 */
package fuck_you;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class SerialClassResolver extends ObjectInputStream
{
   /**
    * Loader handed to the linked class lookups and to Proxy.getProxyClass; it is set once in the
    * constructor and never changed.
    */
   private final ClassLoader loader;

   public SerialClassResolver(ClassLoader loader, InputStream stream) throws IOException
   {
      // ObjectInputStream's constructor reads the stream header at once, so an IOException here
      // means the stream does not start as an object stream.
      super(stream);
      this.loader = loader;
   }

   @Override
   protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
   {
      // callerKey and each site key are passed unchanged to the linked targets as their last two
      // long arguments.
      long callerKey = 101046195193418L;
      try
      {
         // the linked call may throw ClassNotFoundException without declaring it
         if(false)
         {
            throw (ClassNotFoundException)null;
         }
         // The decoded name, initialize=false and the stored loader go to the site in cell 0; a
         // ClassNotFoundException from it sends control to the default resolution below.
         return resolveClassSite(NameDecoder.decode(desc.getName()), false, this.loader, 463854011746520389L, callerKey);
      }
      catch(ClassNotFoundException ex)
      {
         // Falls back to ObjectInputStream's own class lookup with the undecoded descriptor, which
         // does not use the stored loader.
         return super.resolveClass(desc);
      }
   }

   @Override
   protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
   {
      long callerKey = 139171222638099L;
      Class[] classInterfaces = new Class[interfaces.length];

      // The flag is read once before the loop; a nonzero value ends the loop after the first
      // interface is resolved, and the remaining array slots stay null.
      int flag = intSite(-3599755152142959382L, callerKey);
      for(int i = 0; i < interfaces.length;)
      {
         // Any exception from this site, including ClassNotFoundException, leaves the method
         // directly, because no catch surrounds the loop.
         classInterfaces[i] = resolveProxySite(NameDecoder.decode(interfaces[i]), false, this.loader, -3587445093074647780L, callerKey);
         if(flag != 0)
         {
            break;
         }
         i++;
      }

      try
      {
         // An IllegalArgumentException, for example when an interface is not visible from the
         // loader, is retried through the default resolution with the original names.
         return Proxy.getProxyClass(this.loader, classInterfaces);
      }
      catch(IllegalArgumentException ex)
      {
         return super.resolveProxyClass(interfaces);
      }
   }

   /**
    * Per cell index, holds either one lazily linked value or the LinkageError raised while linking
    * it; there are four cells, indexed 0 to 3.
    */
   private static final class CallSiteCache
   {
      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);

      CallSiteCache(Object value, LinkageError error)
      {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache store(int n, Object value, LinkageError error)
      {
         // compareAndSet only fills an empty cell, so when two threads link at once the first
         // stored result wins and both callers get it back from cells.get.
         cells.compareAndSet(n, null, new CallSiteCache(value, error));
         return cells.get(n);
      }

      Object get()
      {
         // A stored error is rethrown on every access, so a failed link is never attempted again.
         if(this.error != null)
         {
            throw this.error;
         }
         else
         {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with lookup, name and type, then accepts only a CallSite whose target
       * type equals the requested type in args[2]; a thrown Error passes through and any other
       * throwable is wrapped in BootstrapMethodError.
       */
      static Object link(MethodHandle mh, Object... args)
      {
         try
         {
            Object ret = mh.invokeWithArguments(args);
            if(!(ret instanceof CallSite))
            {
               throw new ClassCastException();
            }
            else if(!((CallSite)ret).getTarget().type().equals(args[2]))
            {
               throw new WrongMethodTypeException();
            }
            else
            {
               return ret;
            }
         }
         catch(Error e)
         {
            throw e;
         }
         catch(Throwable t)
         {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Requires a handle whose first parameter is a Lookup and which takes at least two
       * parameters, then passes its result through an identity handle of the class in args[2], so
       * a result of the wrong type fails with an exception wrapped in BootstrapMethodError.
       */
      static Object constant(MethodHandle mh, Object... args)
      {
         try
         {
            if(mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class)
            {
               throw new BootstrapMethodError();
            }
            else
            {
               return MethodHandles.identity((Class)args[2])
                  .invoke(mh.invokeWithArguments(args));
            }
         }
         catch(Error e)
         {
            throw e;
         }
         catch(Throwable t)
         {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException map to their Error counterparts and any
       * other kind maps to IncompatibleClassChangeError, with the original cause attached.
       */
      static LinkageError failure(ReflectiveOperationException e)
      {
         if(e.getCause() instanceof LinkageError)
         {
            return (LinkageError)e.getCause();
         }
         else
         {
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException)
            {
               error = new IllegalAccessError(e.getMessage());
            }
            if(e instanceof NoSuchMethodException)
            {
               error = new NoSuchMethodError(e.getMessage());
            }
            if(e instanceof NoSuchFieldException)
            {
               error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
         }
      }

      /**
       * T is inferred as RuntimeException at each call, so checked throwables pass through
       * undeclared; the return type only lets callers write throw in front of the call.
       */
      static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
      {
         throw (T)throwable;
      }
   }

   private static Class resolveClassSite(String name, boolean initialize, ClassLoader loader, long siteKey, long callerKey)
   {
      // Links lazily: the first caller asks the bootstrap for a site of type classSiteType and
      // stores the site, or the LinkageError, in cell 0.
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if(linked == null)
      {
         try
         {
            linked = CallSiteCache.store(0,
               CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "z", classSiteType()), null);
         }
         catch(LinkageError error)
         {
            linked = CallSiteCache.store(0, null, error);
         }
      }

      try
      {
         // invokeExact requires the argument and return types to equal classSiteType exactly,
         // which is why the Class cast sits directly on the call.
         return (Class)((CallSite)linked.get()).getTarget()
            .invokeExact(name, initialize, loader, siteKey, callerKey);
      }
      catch(Throwable thrown)
      {
         // Rethrows the target's exception unchanged, so a ClassNotFoundException reaches
         // resolveClass's catch although this method declares no checked exceptions.
         throw CallSiteCache.sneakyThrow(thrown);
      }
   }

   private static MethodHandle bootstrapHandle()
   {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if(linked == null)
      {
         try
         {
            linked = CallSiteCache.store(1,
               MethodHandles.lookup().findStatic(DynamicBootstrap.class, "a", bootstrapType()), null);
         }
         catch(ReflectiveOperationException error)
         {
            linked = CallSiteCache.store(1, null, CallSiteCache.failure(error));
         }
         catch(LinkageError error)
         {
            linked = CallSiteCache.store(1, null, error);
         }
      }

      // Throws the stored LinkageError if findStatic failed, so every site that needs linking
      // fails the same way.
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType()
   {
      Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      // Gives the (Lookup, String, MethodType) to CallSite shape, matching the order in which link
      // passes its arguments.
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType classSiteType()
   {
      Class[] parameters = {String.class, Boolean.TYPE, ClassLoader.class, Long.TYPE, Long.TYPE};
      return MethodType.methodType(Class.class, parameters);
   }

   private static int intSite(long siteKey, long callerKey)
   {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if(linked == null)
      {
         try
         {
            linked = CallSiteCache.store(2,
               CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "\u00ff", intLongType()), null);
         }
         catch(LinkageError error)
         {
            linked = CallSiteCache.store(2, null, error);
         }
      }

      try
      {
         // The int cast must stay directly on invokeExact so the call type is (long,long)int,
         // equal to intLongType.
         return (int)((CallSite)linked.get()).getTarget().invokeExact(siteKey, callerKey);
      }
      catch(Throwable thrown)
      {
         throw CallSiteCache.sneakyThrow(thrown);
      }
   }

   private static MethodType intLongType()
   {
      Class[] parameters = {Long.TYPE, Long.TYPE};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   private static Class resolveProxySite(String name, boolean initialize, ClassLoader loader, long siteKey, long callerKey)
   {
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if(linked == null)
      {
         try
         {
            // Uses the same bootstrap name and type as cell 0 but a separate cell, so it links and
            // keeps its own CallSite.
            linked = CallSiteCache.store(3,
               CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "z", classSiteType()), null);
         }
         catch(LinkageError error)
         {
            linked = CallSiteCache.store(3, null, error);
         }
      }

      try
      {
         return (Class)((CallSite)linked.get()).getTarget()
            .invokeExact(name, initialize, loader, siteKey, callerKey);
      }
      catch(Throwable thrown)
      {
         throw CallSiteCache.sneakyThrow(thrown);
      }
   }
}
