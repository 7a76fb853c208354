package coldfusion.runtime.protobuf;

import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.FileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A compiled schema: the descriptor set protoc wrote (imports included, each file after the files
 * it imports), built into descriptors, and the time it was built.
 */
public class CFProtocolBuffer {
   /**
    * Milliseconds since the epoch, compared against each proto's File.lastModified to detect stale
    * cache entries.
    */
   public long generatedTime;
   private final Map<String, FileDescriptor> files = new LinkedHashMap<>();
   private final String schema;

   public CFProtocolBuffer(String descriptorSetPath, String relativeSchema) throws IOException, Descriptors.DescriptorValidationException {
      generatedTime = System.currentTimeMillis();
      // Backslashes become '/' so a relative path produced on Windows matches the '/'-separated
      // file names in the descriptor set.
      schema = relativeSchema.replace('\\', '/');
      FileDescriptorSet set;
      try (InputStream in = new FileInputStream(descriptorSetPath)) {
         set = FileDescriptorSet.parseFrom(in);
      }
      for (FileDescriptorProto proto : set.getFileList()) {
         List<FileDescriptor> deps = new ArrayList<>();
         for (String dep : proto.getDependencyList()) {
            // files.get returns null for a dependency not built yet, so the set must list each
            // file after its imports.
            deps.add(files.get(dep));
         }
         files.put(proto.getName(), FileDescriptor.buildFrom(proto, deps.toArray(new FileDescriptor[0])));
      }
   }

   /** The .proto files of the schema, relative to its proto path. */
   public Iterable<String> getProtoNames() {
      return files.keySet();
   }

   /** The schema's own file. */
   public FileDescriptor getFileDescriptor() {
      // Null when the schema's relative name is not among the files in the set.
      return files.get(schema);
   }
}
