/*
 * Turns a protobuf schema, given as a file path or as inline schema text, into a CFProtocolBuffer
 * built from a descriptor set that the bundled protoc binary writes into a temp folder. Public
 * lookups go through an LRU cache keyed by CFProtoSchema, and a miss runs fetch. fetch writes
 * inline text to a temp .proto file when the key names no existing file, then calls
 * getCfProtocolBuffer to choose the descriptor path and run protoc. Unless the trusted cache is
 * enabled, each hit compares the schema's .proto files with the buffer's build time. A stale entry
 * is rebuilt only after its descriptor is deleted, because generateDescriptor reuses any
 * descriptor newer than the main schema file.
 */
package coldfusion.runtime.protobuf;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.util.SerializationUtil;
import coldfusion.server.ServiceFactory;
import coldfusion.util.LruCache;
import coldfusion.util.RB;
import coldfusion.vfs.VFSFileFactory;

import com.google.protobuf.Descriptors;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class CFProtoBufCore {

    /**
     * Runtime root folder, used both for the default temp location and for finding the bundled
     * protoc.
     */
    private static final String directory = ServiceFactory.getRuntimeService().getRootDir();
    private static String TMP_CACHE = "tmpCache";
    /**
     * Temp root comes from the coldfusion.temp.dir property, or else from the runtime root plus
     * tmpCache.
     */
    private static String tmpdir = System.getProperty("coldfusion.temp.dir", directory + File.separatorChar + TMP_CACHE);
    private static String CF_PROTO_TEMP_FOLDER = "cf_proto_temp";
    /**
     * When true, cached buffers are returned without checking the .proto files' modification
     * times.
     */
    private static final boolean serializerTrustedCache = Boolean.parseBoolean(System.getProperty("coldfusion.serializer.trustedCache.enable", "false"));
    private static final int trustedCacheSize = Integer.parseInt(System.getProperty("coldfusion.serializer.trustedCache.size", "100"));
    private static final LruCache cache = new LruCache(trustedCacheSize) {
        @Override
        protected Object fetch(Object key) {
            File protoFile = null;
            File descriptorFile = null;
            boolean fileExist = true;
            try {
                CFProtoSchema schema = (CFProtoSchema) key;
                String filePathOrSchema = schema.schemaOrPath;
                // Thrown inside the try while fileExist is still true, so the VFS message reaches
                // the caller unchanged.
                if (VFSFileFactory.checkIfVFile(filePathOrSchema)) {
                    throw new ProtocolBufferUtils.ProtocolBufferSerializationException(RB.getString(this, "PROTOBUF.UNSUPPORTED_VFS"));
                }

                String protoPath;
                // A key that names no existing file is treated as inline schema text. It is
                // written to a temp .proto file, and that file's own folder serves as the proto
                // path.
                if (!(protoFile = schema.getFile()).exists()) {
                    fileExist = false;
                    protoFile = generateFileFromContent(filePathOrSchema);
                    protoPath = protoFile.getParentFile().getCanonicalPath();
                } else {
                    protoPath = schema.getProtoPathFile().getCanonicalPath();
                }
                return getCfProtocolBuffer(protoFile, false, protoPath);
            } catch (ProtocolBufferUtils.ProtocolBufferSerializationException ex) {
                if (!fileExist) {
                    throw new ProtocolBufferUtils.ProtocolBufferSerializationException(RB.getString(this, "PROTOBUF.INVALID_SCHEMA"));
                } else {
                    throw ex;
                }
            } catch (Exception e) {
                if (!fileExist) {
                    throw new ProtocolBufferUtils.ProtocolBufferSerializationException(RB.getString(this, "PROTOBUF.INVALID_SCHEMA"));
                } else {
                    throw new ProtocolBufferUtils.ProtocolBufferSerializationException(e.getMessage());
                }
            } finally {
                // Only the temp schema written from inline text is deleted; a user's own .proto
                // file is never touched here.
                if (!fileExist) {
                    if (protoFile != null)// Cleaning up
                        protoFile.delete();
                    if (descriptorFile != null)// Cleaning up
                        descriptorFile.delete();
                }
            }

        }

        @Override
        public Object get(Object key) {
            CFProtocolBuffer protocolBuffer = (CFProtocolBuffer) super.get(key);
            if (serializerTrustedCache) {
                return protocolBuffer;
            }

            // check here for new modifications
            CFProtoSchema schema = (CFProtoSchema) key;
            File keyFile = schema.getFile();
            File parentFile = schema.getProtoPathFile();
            boolean modified = false;
            // Inline-text keys name no existing file, so they skip the freshness check entirely.
            if (keyFile.exists() && parentFile.exists()) {
                for (String name : protocolBuffer.getProtoNames()) {
                    File protoFile;
                    if ((protoFile = new File(parentFile.getAbsolutePath(), name)).exists()) {
                        // The buffer's proto names may include imported files, so an edit to an
                        // import also marks the entry stale. A file stamped in the same
                        // millisecond as generatedTime is not counted.
                        if (protoFile.lastModified() > protocolBuffer.generatedTime) {
                            modified = true;
                            break;
                        }
                    }
                }
            }

            if (modified) {
                // The descriptor must go too. Otherwise generateDescriptor would reuse it whenever
                // only an import changed, since the main file would still look older than the
                // descriptor.
                super.remove(key);
                try {
                    File oldDescriptorFile = setupPath(keyFile);

                    if (oldDescriptorFile.exists()) {
                        oldDescriptorFile.delete();
                    }

                } catch (IOException ex) {
                    // the stale descriptor could not be located; regenerate it directly
                    try {
                        // force=true runs protoc regardless of timestamps. The buffer built here
                        // is returned without being stored back in the cache.
                        return getCfProtocolBuffer(keyFile, true, parentFile.getCanonicalPath());
                    } catch (Exception e) {
                        throw new ProtocolBufferUtils.ProtocolBufferSerializationException(e, "");
                    }
                }
                // With the key removed and its descriptor deleted, this lookup rebuilds the entry
                // from the current files.
                return super.get(key);
            }
            return protocolBuffer;
        }

    };

    /**
     * Picks the descriptor file for the schema, lets protoc produce or reuse it, and wraps the
     * descriptor path with the schema path relative to the proto path.
     */
    private static CFProtocolBuffer getCfProtocolBuffer(File keyFile, boolean force, String protoPath) throws IOException, InterruptedException, Descriptors.DescriptorValidationException {
        File descriptorFile = setupPath(keyFile);
        String relativeSchemaArg = generateDescriptor(keyFile, descriptorFile.getCanonicalPath(), force, protoPath);
        return new CFProtocolBuffer(descriptorFile.getCanonicalPath(), relativeSchemaArg);
    }

    /**
     * Every external lookup goes through the cache, so repeated calls with an equal CFProtoSchema
     * share one buffer until it is evicted or found stale.
     */
    public static CFProtocolBuffer getCfProtocolBuffer(CFProtoSchema schema) throws IOException {
        return (CFProtocolBuffer) cache.get(schema);
    }

    private static File generateFileFromContent(String content) {
        // A negative hash is flipped to non-negative by inverting all bits; for example -5 becomes
        // 4, keeping a minus sign out of the file name.
        int hc = content.hashCode();
        if (hc < 0) {
            hc ^= 0xFFFFFFFF;
        }
        // The name joins hash, length and current millis. Hash 42, length 30 and millis 1000 give
        // 42301000.proto, so equal texts written at different times do not clash.
        String outPath = tmpdir + File.separator + CF_PROTO_TEMP_FOLDER + File.separator + hc + content.length() + System.currentTimeMillis() + ".proto";
        File temp = new File(outPath);

        if (!temp.getParentFile().exists()) {
            temp.getParentFile().mkdirs();
        }

        try {
            // getBytes uses the platform default charset, so non-ASCII schema text is encoded
            // according to the JVM's setting.
            Files.write(temp.toPath(), content.getBytes());
            return temp;
        } catch (IOException e) {
            CFLogs.SERVER_LOG.error(RB.getString(CFProtoBufCore.class, "PROTOBUF.WRITE_ERROR"), e);
            throw new ProtocolBufferUtils.ProtocolBufferSerializationException(RB.getString(CFProtoBufCore.class, "PROTOBUF.IO_MESSAGE"));
        }
    }

    private static String generateDescriptor(File f, String outPath, boolean force, String protoPath)
            throws IOException, InterruptedException {
        // Both paths are resolved with symlinks followed, so the containment check below compares
        // real locations; a missing path fails here with an IOException.
        Path canonicalProtoPath = Paths.get(protoPath).toRealPath();
        Path canonicalSchemaPath = f.toPath().toRealPath();
        String relativeSchemaArg = validateAndRelativizeSchemaArgument(canonicalProtoPath, canonicalSchemaPath);
        File outFile = new File(outPath);
        // Reuse example: a schema last modified at t=100 with a descriptor written at t=200 skips
        // protoc. Equal times or force=true run it again.
        if (!force && outFile.exists()) {
            if (f.lastModified() < outFile.lastModified()) {
                return relativeSchemaArg;
            }
        }
        Process protoc = null;
        List<String> args = new ArrayList<>();
        // The schema is passed relative to the proto path, which matches how protoc resolves names
        // under --proto_path.
        args.add(getProtoCompiler());
        args.add("--descriptor_set_out=" + outPath);
        args.add("--include_imports");
        args.add("--proto_path=" + canonicalProtoPath);
        args.add(relativeSchemaArg);
        // Trace: failures with counts 1, 2 and 3 each sleep 500 ms, and the fourth failure (4 > 3)
        // is rethrown, giving four start attempts.
        int retryCount = 1;
        while (protoc == null) {
            ProcessBuilder pb = new ProcessBuilder(args);
            try {
                // The IOException from start is wrapped in an unchecked exception so it can leave
                // the PrivilegedAction lambda and reach the retry catch.
                protoc = AccessController.doPrivileged((PrivilegedAction<Process>) () -> {
                    try {
                        return pb.start();
                    } catch (IOException e) {
                        throw new ProtocolBufferUtils.ProtocolBufferSerializationException(e, e.getMessage());
                    }
                });
            } catch (ProtocolBufferUtils.ProtocolBufferSerializationException e) {
                // Error starting the compiler process; retry a few times
                if (retryCount++ > 3) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        // The error stream is read to its end before waiting for the exit, so protoc never blocks
        // on a full pipe, and a nonzero exit reports protoc's own messages; the streams are closed.
        String error;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(protoc.getErrorStream()));
                InputStream out = protoc.getInputStream(); OutputStream in = protoc.getOutputStream()) {
            error = reader.lines().collect(Collectors.joining("\n"));
            protoc.waitFor();
        }
        if (protoc.exitValue() != 0) {
            throw new ProtocolBufferUtils.ProtocolBufferSerializationException(
                    error);
        }
        return relativeSchemaArg;
    }

    /**
     * Rejects a schema outside the proto path, then returns its path relative to that folder. For
     * example, proto path /p and schema /p/a/b.proto give a/b.proto.
     */
    private static String validateAndRelativizeSchemaArgument(Path canonicalProtoPath, Path canonicalSchemaPath) {
        if (!canonicalSchemaPath.startsWith(canonicalProtoPath)) {
            CFLogs.SERVER_LOG.error(RB.getString(CFProtoBufCore.class,
                    "PROTOBUF.INVALID_SCHEMA.LOG", new Object[] { canonicalProtoPath.toString() }));
            throw new ProtocolBufferUtils.ProtocolBufferSerializationException(
                    RB.getString(CFProtoBufCore.class, "PROTOBUF.INVALID_SCHEMA"));
        }
        String relativeArg = canonicalProtoPath.relativize(canonicalSchemaPath).toString();
        // An empty result means the schema is the proto folder itself. A leading '-' or '@' would
        // be taken by protoc as an option or an argument file, and a NUL cannot appear in a
        // process argument.
        if (relativeArg.isEmpty() || relativeArg.startsWith("@") || relativeArg.startsWith("-")
                || relativeArg.indexOf('\0') >= 0) {
            CFLogs.SERVER_LOG.error(RB.getString(CFProtoBufCore.class,
                    "PROTOBUF.INVALID_SCHEMA.LOG", new Object[] { canonicalProtoPath.toString() }));
            throw new ProtocolBufferUtils.ProtocolBufferSerializationException(
                    RB.getString(CFProtoBufCore.class, "PROTOBUF.INVALID_SCHEMA"));
        }
        return relativeArg;
    }

    private static String getProtoCompiler() {
        // The expected layout is <root>/bin/protoc/<os>/<arch>/bin/protoc. A missing OS folder, or
        // on non-Mac systems a missing architecture folder, raises ProtocolBufferCompilerNotFound.
        String executablePath = directory + File.separator + "bin" + File.separator + "protoc";
        Path path = Paths.get(executablePath, PlatformDetector.getOS().getValue());
        if (!path.toFile().exists())
            throw new ProtocolBufferCompilerNotFound("");

        path = Paths.get(path.toString(), PlatformDetector.getOsArchitecture().getValue());
        if (!path.toFile().exists()) {
            if (!PlatformDetector.getOS().equals(PlatformDetector.OS.MAC))
                throw new ProtocolBufferCompilerNotFound("");

            // On macOS an unlisted architecture falls back to the universal_binary folder beside
            // the architecture folders.
            path = Paths.get(path.getParent().toString(), "universal_binary");
        }
        try {
            return Paths.get(path.toString(), "bin", "protoc").toFile().getCanonicalPath();
        } catch (IOException e) {
            throw new ProtocolBufferCompilerNotFound(e, e.getMessage());
        }
    }

    /**
     * Only computes the descriptor path and ensures its folder exists; the .pb file itself is
     * created later by protoc.
     */
    private static File setupPath(File protoFile) throws IOException {
        String outPath = tmpdir + File.separator + CF_PROTO_TEMP_FOLDER + File.separator + generateUniqueFileName(protoFile) + ".pb";
        File temp = new File(outPath);

        if (!temp.getParentFile().exists()) {
            temp.getParentFile().mkdirs();
        }
        return temp;
    }

    private static String generateUniqueFileName(File protoFile) throws IOException {
        String fileName = protoFile.getName();

        StringBuffer buf = new StringBuffer(fileName.length() + 20);
        char[] rep = new char[4];
        // Example: a.proto becomes cfa002eproto followed by the hash. Identifier characters are
        // kept, and others become four hex digits; '.' is 2e.
        buf.append("cf");
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            if (Character.isJavaIdentifierPart(c)) {
                buf.append(c);
            } else if (c == '/') {
                buf.append('_');
                buf.append('_');
            } else {
                String hex = String.format("%04x", (int) c);
                buf.append(hex, 0, hex.length());
            }
        }

        // File.hashCode depends on the whole path, so same-named schemas in different folders
        // normally get different descriptor names.
        int hc = protoFile.hashCode();
        if (hc < 0) {
            hc ^= 0xFFFFFFFF;
        }
        buf.append(hc);
        return buf.toString();
    }

    /**
     * Cache key for a schema. schemaOrPath holds a path or inline text, and protoPath is the
     * optional include folder; without it, paths resolve through SerializationUtil.getFile.
     */
    static class CFProtoSchema {
        String schemaOrPath;
        String protoPath;

        public CFProtoSchema(String schema, String protoPath) {
            this.schemaOrPath = schema;
            this.protoPath = protoPath;
        }

        public CFProtoSchema(String schema) {
            this.schemaOrPath = schema;
        }

        public File getFile() {
            return (protoPath != null && !protoPath.isEmpty()) ? new File(protoPath, schemaOrPath) : SerializationUtil.getFile(schemaOrPath);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CFProtoSchema that = (CFProtoSchema) o;
            // Both fields take part in equality, so the same schema under two proto paths yields
            // two separate cache entries.
            return Objects.equals(schemaOrPath, that.schemaOrPath) && Objects.equals(protoPath, that.protoPath);
        }

        @Override
        public int hashCode() {
            return Objects.hash(schemaOrPath, protoPath);
        }

        public File getProtoPathFile() {
            // Without an explicit proto path, the schema file's own folder is used, so imports
            // resolve beside it.
            return (protoPath != null && !protoPath.isEmpty()) ? new File(protoPath) : SerializationUtil.getFile(schemaOrPath).getParentFile();
        }
    }

    /**
     * The message is kept in a public field of its own; every throw in this class passes an empty
     * message or the cause's message.
     */
    public static class ProtocolBufferCompilerNotFound extends ApplicationException {
        public final String message;

        public ProtocolBufferCompilerNotFound(String message) {
            this.message = message;
        }

        public ProtocolBufferCompilerNotFound(Throwable e, String message) {
            super(e);
            this.message = message;
        }
    }
}
