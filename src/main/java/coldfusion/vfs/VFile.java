package coldfusion.vfs;

import java.io.File;
import java.io.UncheckedIOException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

/**
 * A file on a virtual file system, named by its VFS URI.
 */
public class VFile extends File {
   private final String uri;

   public VFile(String uri) {
      // super(uri) gives the File methods the URI as a path; only getFileObject goes through VFS.
      super(uri);
      this.uri = uri;
   }

   public FileObject getFileObject() {
      try {
         return VFSFileFactory.resolve(uri);
      } catch (FileSystemException e) {
         // getFileObject declares no exception, so the failure is thrown unchecked. The URI is
         // resolved anew on each call.
         throw new UncheckedIOException(e);
      }
   }
}
