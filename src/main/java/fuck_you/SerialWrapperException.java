/*
 * Wraps an IOException together with a Serializable payload and offers static helpers that decide
 * whether a caught throwable is such a wrapper for a given object and then rethrow its IOException
 * cause. Both static helpers first read an int from a site linked at run time through
 * DynamicBootstrap.a, and matchesPayload may compare the object with the payload through a second
 * linked site. The sites and the bootstrap handle live in four static cells that are filled once
 * and shared by all calls, and a link failure is kept and rethrown later. getCause is overridden
 * to return the IOException passed to the constructor.
 */
package fuck_you;

import java.io.IOException;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class SerialWrapperException extends IOException
{
   private static final long serialVersionUID = -6994123481142850163L;

   public static boolean matchesPayload(Throwable throwable, Object object)
   {
      long callerKey = 84808059336006L;
      // The flag is read before the null check, so the linked site runs, and may throw, even when
      // object is null.
      int flag = matchFlag(3847530232328195731L, callerKey);
      if(object == null)
      {
         return false;
      }
      boolean matches = throwable instanceof SerialWrapperException;
      // With a nonzero flag the payload comparison is skipped and the result is only whether
      // throwable is a SerialWrapperException.
      if(flag == 0)
      {
         if(!matches)
         {
            return false;
         }
         // dynamically linked check of the object against the payload
         matches = boolSite(object, ((SerialWrapperException)throwable).payload, 3847237615924167993L, callerKey);
      }
      return matches;
   }

   public static void rethrowCause(Throwable throwable, Object object)
   {
      try
      {
         // With flag zero the method returns quietly unless matchesPayload holds; with a nonzero
         // flag the cast below always runs, so a throwable of another type raises
         // ClassCastException.
         int flag = rethrowFlag(-1131725217651471427L, 49017131626600L);
         if(flag == 0 && !matchesPayload(throwable, object))
         {
            return;
         }

         // The IOException is thrown inside the try and passed on unchanged by sneakyThrow, so
         // callers receive a checked exception this method does not declare.
         throw ((SerialWrapperException)throwable).getIOCause();
      }
      catch(Throwable thrown)
      {
         // Every throwable from the block, including a ClassCastException from the cast, is
         // rethrown as it is.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Payload given to the constructor; it is the second argument of the boolSite comparison.
    */
   private final Serializable payload;

   public SerialWrapperException(IOException cause, Serializable payload)
   {
      // cause.getMessage() runs first, so a null cause raises NullPointerException before the
      // exception is built.
      super(cause.getMessage(), cause);
      this.payload = payload;
   }

   public Serializable getPayload()
   {
      return this.payload;
   }

   public IOException getIOCause()
   {
      // The cast holds because the constructor accepts only an IOException as cause, and initCause
      // cannot replace a cause set through the super constructor.
      return (IOException)super.getCause();
   }

   @Override
   public Throwable getCause()
   {
      // Routing through getIOCause keeps both accessors returning the same IOException.
      return this.getIOCause();
   }

   /**
    * Per cell, holds one lazily linked value or the LinkageError raised while linking it. Cells 0
    * to 3 back matchFlag, bootstrapHandle, boolSite and rethrowFlag.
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
         // Only an empty cell is filled, so with concurrent linking the first stored result wins
         // and every caller returns that one.
         cells.compareAndSet(n, null, new CallSiteCache(value, error));
         return cells.get(n);
      }

      Object get()
      {
         if(this.error != null)
         {
            // A stored link failure is thrown again on each access, so linking is never retried.
            throw this.error;
         }
         else
         {
            return this.value;
         }
      }

      /**
       * Accepts only a CallSite whose target type equals the type in args[2]; an Error passes
       * through and any other throwable becomes a BootstrapMethodError.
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
       * The handle must take a Lookup first and at least two parameters; its result is passed
       * through an identity handle of the class in args[2], so a mismatched result fails there.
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
       * Returns a LinkageError cause directly; otherwise it maps access, method and field lookup
       * failures to the matching Error and anything else to IncompatibleClassChangeError, keeping
       * the original cause.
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

      static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
      {
         // T is inferred as RuntimeException, so the compiler accepts checked throwables here
         // without a throws clause.
         throw (T)throwable;
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
   {
      throw (T)throwable;
   }

   private static int matchFlag(long siteKey, long callerKey)
   {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if(linked == null)
      {
         try
         {
            // The first caller links a (long,long)int site and stores it, or the LinkageError, in
            // cell 0; later calls reuse it.
            linked = CallSiteCache.store(0,
               CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "\u00ff", intLongType()), null);
         }
         catch(LinkageError error)
         {
            linked = CallSiteCache.store(0, null, error);
         }
      }

      try
      {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(siteKey, callerKey);
      }
      catch(Throwable thrown)
      {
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

      // Throws the stored LinkageError when findStatic failed, so every site needing the bootstrap
      // fails alike.
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType()
   {
      Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType intLongType()
   {
      Class[] parameters = {Long.TYPE, Long.TYPE};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   private static boolean boolSite(Object target, Object argument, long siteKey, long callerKey)
   {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if(linked == null)
      {
         try
         {
            // Links a site of type boolObjType into cell 2 on first use; the target receives the
            // object, the payload and both keys.
            linked = CallSiteCache.store(2,
               CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "\u00eb", boolObjType()), null);
         }
         catch(LinkageError error)
         {
            linked = CallSiteCache.store(2, null, error);
         }
      }

      try
      {
         // The boolean cast stays directly on invokeExact so the call type equals boolObjType
         // exactly.
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, argument, siteKey, callerKey);
      }
      catch(Throwable thrown)
      {
         throw CallSiteCache.sneakyThrow(thrown);
      }
   }

   private static MethodType boolObjType()
   {
      Class[] parameters = {Object.class, Object.class, Long.TYPE, Long.TYPE};
      return MethodType.methodType(Boolean.TYPE, parameters);
   }

   private static int rethrowFlag(long siteKey, long callerKey)
   {
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if(linked == null)
      {
         try
         {
            // Same bootstrap name and type as cell 0 but kept in cell 3, so rethrowCause uses its
            // own linked site.
            linked = CallSiteCache.store(3,
               CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "\u00ff", intLongType()), null);
         }
         catch(LinkageError error)
         {
            linked = CallSiteCache.store(3, null, error);
         }
      }

      try
      {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(siteKey, callerKey);
      }
      catch(Throwable thrown)
      {
         throw CallSiteCache.sneakyThrow(thrown);
      }
   }
}
