package coldfusion.runtime;

import coldfusion.runtime.java.JavaProxy;

import java.io.Serializable;

/**
 * The serialised form of a JavaProxy: its class and object. Read back, it becomes a proxy that
 * checks every later use against the current request.
 */
public class JavaProxyWrapper implements Serializable {
   private Class mClazz;
   private Object mObject;

   public Class getMClazz() {
      return mClazz;
   }

   public void setMClazz(Class c) {
      mClazz = c;
   }

   public Object getMObject() {
      return mObject;
   }

   public void setMObject(Object o) {
      mObject = o;
   }

   /**
    * Deserialisation yields a new JavaProxy built from this wrapper, never the wrapper itself.
    * mObject must be serialisable, or writing the wrapper throws NotSerializableException.
    */
   protected Object readResolve() {
      return new JavaProxy(this);
   }
}
