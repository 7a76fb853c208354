package coldfusion.runtime.protobuf;

import coldfusion.runtime.ApplicationException;

import java.io.IOException;

/**
 * Protocol Buffers for CFML values: the compiled schema a (de)serialisation uses.
 */
public final class ProtocolBufferUtils {
   private ProtocolBufferUtils() {
   }

   /**
    * The compiled schema for a .proto file (relative to protoPath when given, else to the page)
    * or for schema text.
    */
   public static CFProtocolBuffer getProtocolBuffer(String schemaOrPath, String protoPath) throws IOException {
      // Each call builds a fresh key. Keys with equal schemaOrPath and protoPath are equal, so
      // they share one cache entry.
      return CFProtoBufCore.getCfProtocolBuffer(new CFProtoBufCore.CFProtoSchema(schemaOrPath, protoPath));
   }

   public static class ProtocolBufferSerializationException extends ApplicationException {
      /**
       * Unchecked, which lets it be thrown from inside PrivilegedAction.run in CFProtoBufCore.
       */
      public ProtocolBufferSerializationException(String message) {
         super(message);
      }

      public ProtocolBufferSerializationException(Throwable cause, String message) {
         super(message, cause);
      }
   }
}
