/*
 * Gets a GraphQL schema, either by POSTing an introspection query to a service URL or by reading a
 * file under the installation root. It rewrites the description and deprecationReason strings with
 * JavaCommentSanitizer and writes the result to schema-sanitized.json in a per-service directory.
 * It then checks a build DOM so that every service reads that copy. Data flows from
 * fetchIntrospectionSchema or readSchemaFile through sanitize to writeSanitizedSchema.
 * pointServiceAtSchema rewrites each service element, and findUnsanitizedSchemaSource verifies the
 * result. PreparationFailure carries messages that describe shows as they are.
 */
package coldfusion.graphql.client;

import coldfusion.security.JavaCommentSanitizer;
import coldfusion.security.OutboundUrlAllowList;
import coldfusion.security.OutboundUrlNotAllowedException;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardOpenOption;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class GraphQLSchemaSanitizer {

    /**
     * TypeRef nests ofType seven levels below the outer reference, so deeply wrapped list and
     * non-null types are spelled out. includeDeprecated is true, so deprecated fields and enum
     * values, with their deprecationReason text, are returned too.
     */
    static final String INTROSPECTION_QUERY = "query IntrospectionQuery { __schema { queryType { name } mutationType { name } subscriptionType { name } types { ...FullType } directives { name description locations args { ...InputValue } } } } fragment FullType on __Type { kind name description fields(includeDeprecated: true) { name description args { ...InputValue } type { ...TypeRef } isDeprecated deprecationReason } inputFields { ...InputValue } interfaces { ...TypeRef } enumValues(includeDeprecated: true) { name description isDeprecated deprecationReason } possibleTypes { ...TypeRef } } fragment InputValue on __InputValue { name description type { ...TypeRef } defaultValue } fragment TypeRef on __Type { kind name ofType { kind name ofType { kind name ofType { kind name ofType { kind name ofType { kind name ofType { kind name ofType { kind name } } } } } } } }";

    /**
     * Only textual values under these keys are rewritten; every other value is searched
     * recursively.
     */
    static final Set<String> FREE_TEXT_SCHEMA_KEYS = setOf("description", "deprecationReason");

    static final String SCHEMA_SANITIZED_FILE_NAME = "schema-sanitized.json";

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    static final int MAX_SCHEMA_BYTES = 10 * 1024 * 1024;

    /**
     * Bounds the whole fetch, while TIMEOUT applies to each connect and each read separately.
     */
    static final Duration FETCH_DEADLINE = Duration.ofSeconds(60);

    /**
     * A server that keeps sending a little data can stay under this per-read limit; the watchdog
     * in send bounds the total time.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    /**
     * Configured headers with these names are skipped silently, except host, which
     * openIntrospectionConnection rejects with an error.
     */
    static final Set<String> RESTRICTED_HEADER_NAMES = setOf("connection", "content-length", "expect", "host", "upgrade");

    private static final String GENERATE_KOTLIN_MODELS = "generateKotlinModels";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * valueToTree wraps the query in a JSON text node whose string form is a quoted, escaped
     * literal, so the body is valid JSON of the form {"query":"..."}. It is built once and reused
     * for every request.
     */
    private static final byte[] INTROSPECTION_REQUEST_BODY = ( "{\"query\":" + MAPPER.valueToTree( INTROSPECTION_QUERY ) + "}" ).getBytes( StandardCharsets.UTF_8 );

    private GraphQLSchemaSanitizer() {
    }

    private static Set<String> setOf(String... values) {
        return Collections.unmodifiableSet( new HashSet<String>( Arrays.asList( values ) ) );
    }

    /**
     * describe passes the message of this type through as it is, while other exceptions are
     * reduced to their class name.
     */
    static final class PreparationFailure extends IOException {
        private static final long serialVersionUID = 1L;

        PreparationFailure(String safeMessage) {
            super( safeMessage );
        }
    }

    /**
     * For example, a SocketTimeoutException yields just "SocketTimeoutException", so its message
     * text is not shown.
     */
    static String describe(Throwable failure) {
        return failure instanceof PreparationFailure ? failure.getMessage() : failure.getClass().getSimpleName();
    }

    /**
     * Keeps the array it is given, together with how many strings were changed.
     */
    static final class SanitizedSchema {
        private final byte[] json;
        private final int neutralizedCount;

        SanitizedSchema(byte[] json, int neutralizedCount) {
            this.json = json;
            this.neutralizedCount = neutralizedCount;
        }

        byte[] json() {
            return json;
        }

        int neutralizedCount() {
            return neutralizedCount;
        }
    }

    /**
     * The output is Jackson's compact serialization, so its bytes can differ from the input even
     * when the count is 0. Malformed JSON fails here with Jackson's IOException.
     */
    static SanitizedSchema sanitize(byte[] schemaJson) throws IOException {
        JsonNode root = MAPPER.readTree( schemaJson );

        int neutralized = sanitizeFreeTextFieldsInPlace( root );
        byte[] written = MAPPER.writeValueAsBytes( root );
        return new SanitizedSchema( written, neutralized );
    }

    /**
     * Returns how many string values were actually changed. Scalars, including JSON null, are
     * neither object nor array, so they return 0.
     */
    static int sanitizeFreeTextFieldsInPlace(JsonNode node) {
        if ( node == null ) {
            return 0;
        }

        int neutralizedCount = 0;
        if ( node.isObject() ) {
            ObjectNode objectNode = (ObjectNode) node;

            // Names are copied first because put replaces values in the map that a live iterator
            // would be walking.
            List<String> fieldNames = new ArrayList<String>();
            objectNode.fieldNames().forEachRemaining( fieldNames::add );
            for ( String fieldName : fieldNames ) {
                JsonNode value = objectNode.get( fieldName );
                // A free-text key whose value is not text, such as an object, goes to the else
                // branch and is searched like any other value.
                if ( FREE_TEXT_SCHEMA_KEYS.contains( fieldName ) && value != null && value.isTextual() ) {

                    String original = value.textValue();
                    String sanitized = JavaCommentSanitizer.neutralizeJavaBlockCommentBreakout( original );
                    // Only real changes are counted: an object holding two descriptions, one of
                    // which changes, adds 1.
                    if ( !sanitized.equals( original ) ) {
                        objectNode.put( fieldName, sanitized );
                        neutralizedCount++;
                    }
                } else {

                    neutralizedCount += sanitizeFreeTextFieldsInPlace( value );
                }
            }
        } else if ( node.isArray() ) {

            for ( JsonNode child : node ) {
                neutralizedCount += sanitizeFreeTextFieldsInPlace( child );
            }
        }

        return neutralizedCount;
    }

    /**
     * A path such as "../x.json" canonicalizes outside the base and is refused. The second check
     * compares real paths, and toRealPath throws for a missing file, so a missing schema fails
     * with a plain IOException, not a PreparationFailure.
     */
    static byte[] readSchemaFile(File cfusionRoot, String relativeSchemaPath) throws IOException {
        File base = cfusionRoot.getCanonicalFile();
        File schemaFile = new File( base, relativeSchemaPath ).getCanonicalFile();
        if ( !Utils.isWithinBase( schemaFile, base.getPath() )
                || !Utils.isWithinBase( schemaFile.toPath().toRealPath().toFile(), base.toPath().toRealPath().toString() ) ) {
            throw new PreparationFailure( "the schema path resolves outside the ColdFusion installation directory" );
        }

        return Files.readAllBytes( schemaFile.toPath() );
    }

    /**
     * The service name becomes a directory name. Names such as "." resolve to gqlRoot itself and
     * are refused, because each service needs its own directory.
     */
    static File sanitizedSchemaFile(File gqlRoot, String serviceName) throws IOException {
        File serviceDir = new File( gqlRoot, serviceName );
        if ( !Utils.isWithinBase( serviceDir, gqlRoot.getPath() )
                || serviceDir.getCanonicalPath().equals( gqlRoot.getCanonicalPath() ) ) {
            throw new PreparationFailure( "the service name does not resolve to a directory of its own" );
        }

        return new File( serviceDir, SCHEMA_SANITIZED_FILE_NAME );
    }

    /**
     * The directory must exist before toRealPath can run, so it is created first. The check is
     * then repeated on real paths, which catches a service directory that is a symlink to
     * somewhere else.
     */
    static File writeSanitizedSchema(File gqlRoot, String serviceName, byte[] json) throws IOException {
        File target = sanitizedSchemaFile( gqlRoot, serviceName );
        File serviceDir = target.getParentFile();
        Files.createDirectories( serviceDir.toPath() );
        File realServiceDir = serviceDir.toPath().toRealPath().toFile();
        String realGqlRoot = gqlRoot.toPath().toRealPath().toString();
        if ( !Utils.isWithinBase( realServiceDir, realGqlRoot ) || realServiceDir.getPath().equals( realGqlRoot ) ) {
            throw new PreparationFailure( "the service name does not resolve to a directory of its own" );
        }

        // With NOFOLLOW_LINKS, a symlink in place of the target file makes the write fail instead
        // of writing through it. TRUNCATE_EXISTING replaces any earlier copy.
        Files.write( target.toPath(), json, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS );
        return target;
    }

    /**
     * Uses OutboundUrlAllowList::check as the policy; the other overload lets a caller supply its
     * own.
     */
    static byte[] fetchIntrospectionSchema(String endpointUrl, Map<?, ?> headers, Duration deadline, int maxBytes) throws IOException {
        return fetchIntrospectionSchema( endpointUrl, headers, deadline, maxBytes, OutboundUrlAllowList::check );
    }

    static byte[] fetchIntrospectionSchema(String endpointUrl, Map<?, ?> headers, Duration deadline, int maxBytes, Consumer<String> outboundPolicy)
            throws IOException {
        // The URL is validated before the policy runs, and the policy runs before any connection
        // is opened.
        URI uri = toEndpointUri( endpointUrl );

        // Only OutboundUrlNotAllowedException becomes a localized PreparationFailure; any other
        // exception from the policy propagates.
        try {
            outboundPolicy.accept( uri.toString() );
        } catch (OutboundUrlNotAllowedException e) {
            throw new PreparationFailure( RB.getString( GraphQLSchemaSanitizer.class, "GraphQLSchemaSanitizer.outboundUrlBlocked" ) );
        }
        HttpURLConnection connection = openIntrospectionConnection( uri, headers );
        return send( connection, deadline, maxBytes );
    }

    /**
     * Surrounding spaces are trimmed. An ftp scheme, or a relative path with no host, fails the
     * same way as a syntax error.
     */
    static URI toEndpointUri(String endpointUrl) throws IOException {
        try {
            URI uri = new URI( endpointUrl.trim() );
            String scheme = uri.getScheme();
            if ( uri.getHost() != null && ( "http".equalsIgnoreCase( scheme ) || "https".equalsIgnoreCase( scheme ) ) ) {
                return uri;
            }
        } catch (URISyntaxException e) {
            // reported as an invalid URL below
        }
        throw new PreparationFailure( "the service URL is not a valid http or https URL" );
    }

    static HttpURLConnection openIntrospectionConnection(URI uri, Map<?, ?> headers) throws IOException {

        // NO_PROXY connects straight to the host the policy checked. With redirects off, a 3xx
        // response is not followed to an unchecked host; it fails the 2xx test in send instead.
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection( Proxy.NO_PROXY );
        connection.setConnectTimeout( (int) TIMEOUT.toMillis() );
        connection.setReadTimeout( (int) TIMEOUT.toMillis() );
        connection.setInstanceFollowRedirects( false );
        connection.setUseCaches( false );
        connection.setRequestMethod( "POST" );
        connection.setDoOutput( true );

        if ( headers != null ) {
            for ( Map.Entry<?, ?> header : headers.entrySet() ) {
                String name = String.valueOf( header.getKey() );
                String lowerCaseName = name.toLowerCase( Locale.ROOT );

                // The name is lowercased with Locale.ROOT, so "HOST" or "Content-Length" match.
                // Host gets an error, while the other restricted names are skipped.
                if ( "host".equals( lowerCaseName ) ) {
                    throw new PreparationFailure(
                            "the service configures a Host header, "
                            + "which cannot be sent; remove it from the service configuration" );
                }
                if ( RESTRICTED_HEADER_NAMES.contains( lowerCaseName ) ) {

                    continue;
                }
                Object value = header.getValue();
                try {
                    // A null value is sent as an empty string. Names or values the connection
                    // refuses throw IllegalArgumentException, and the message reports the name but
                    // not the value.
                    connection.setRequestProperty( name, value == null ? "" : value.toString() );
                } catch (IllegalArgumentException e) {

                    throw new PreparationFailure( "the configured header '" + name + "' has an invalid name or value" );
                }
            }
        }

        // Set after the loop, so it replaces any configured Content-Type.
        connection.setRequestProperty( "Content-Type", "application/json" );

        return connection;
    }

    /**
     * A daemon watchdog fires after the deadline, sets timedOut and disconnects, which makes
     * blocked I/O fail. The flag lets the catch block tell a deadline failure from an ordinary
     * one.
     */
    private static byte[] send(HttpURLConnection connection, Duration deadline, int maxBytes) throws IOException {
        AtomicBoolean timedOut = new AtomicBoolean();

        ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor( task -> {
            Thread thread = new Thread( task, "CF-GraphQL-schema-fetch-watchdog" );
            thread.setDaemon( true );
            return thread;
        } );
        watchdog.schedule( () -> {
            timedOut.set( true );
            connection.disconnect();
        }, deadline.toMillis(), TimeUnit.MILLISECONDS );
        try {
            try ( OutputStream out = connection.getOutputStream() ) {
                out.write( INTROSPECTION_REQUEST_BODY );
            }

            int status = connection.getResponseCode();
            // For example, 200 or 204 pass, while 301, 404 or 500 fail.
            if ( status / 100 != 2 ) {

                throw new PreparationFailure( "the introspection request failed with HTTP status " + status );
            }

            try ( InputStream in = connection.getInputStream() ) {
                return readBounded( in, maxBytes, timedOut );
            }
        } catch (IOException e) {
            if ( timedOut.get() ) {

                // getSeconds drops fractions: a deadline of 60.5 s reads "60 seconds".
                throw new PreparationFailure( "the introspection request did not complete within " + deadline.getSeconds() + " seconds" );
            }
            throw e;
        } finally {
            // shutdownNow cancels the pending task when the fetch ends in time, and disconnect
            // releases the connection on every path.
            watchdog.shutdownNow();
            connection.disconnect();
        }
    }

    /**
     * Reads 8 KiB chunks and checks the flag after each read, so data that arrives after the
     * deadline still stops the read. The sum uses long to avoid int overflow. For example, with a
     * limit of 10,485,760, a buffer of 10,480,000 plus 8,192 gives 10,488,192, which is over the
     * limit and fails.
     */
    private static byte[] readBounded(InputStream in, int maxBytes, AtomicBoolean timedOut) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ( ( read = in.read( chunk ) ) != -1 ) {
            if ( timedOut.get() ) {

                // send converts this into the timeout PreparationFailure, because timedOut is
                // already set.
                throw new IOException( "deadline passed" );
            }
            if ( (long) buffer.size() + read > maxBytes ) {
                throw new PreparationFailure( "the schema exceeds the maximum size of " + maxBytes + " bytes" );
            }
            buffer.write( chunk, 0, read );
        }
        return buffer.toByteArray();
    }

    /**
     * Returns direct element children only, in document order, skipping text and comment nodes.
     */
    static List<Element> childElements(Node parent) {
        List<Element> elements = new ArrayList<Element>();
        NodeList children = parent.getChildNodes();
        for ( int i = 0; i < children.getLength(); i++ ) {
            if ( children.item( i ) instanceof Element ) {
                elements.add( (Element) children.item( i ) );
            }
        }
        return elements;
    }

    /**
     * Every element named services anywhere in the document is used, and each of its element
     * children counts as one service.
     */
    static List<Element> serviceElements(Document pom) {
        List<Element> serviceElements = new ArrayList<Element>();

        NodeList servicesElements = pom.getElementsByTagName( "services" );
        for ( int i = 0; i < servicesElements.getLength(); i++ ) {
            serviceElements.addAll( childElements( servicesElements.item( i ) ) );
        }
        return serviceElements;
    }

    /**
     * childElements returns a separate list, so removing children while looping does not disturb
     * the walk. Afterwards exactly one schemaPath remains, which is what
     * findUnsanitizedSchemaSource requires.
     */
    static void pointServiceAtSchema(Element service, String schemaFilePath) {
        for ( Element child : childElements( service ) ) {
            if ( "introspection".equals( child.getNodeName() ) || "schemaPath".equals( child.getNodeName() ) ) {
                service.removeChild( child );
            }
        }

        Element schemaPath = service.getOwnerDocument().createElement( "schemaPath" );
        schemaPath.setTextContent( schemaFilePath );
        service.appendChild( schemaPath );
    }

    /**
     * Returns the first problem found as text, or null if there is none. Any introspection element
     * fails. So does any generateKotlinModels flag whose trimmed text is not exactly "false", so
     * "False" or empty text fails. Each service must have exactly one schemaPath whose text equals
     * sanitizedSchemaFile(...).getPath() exactly.
     */
    static String findUnsanitizedSchemaSource(Document pom, File gqlRoot) throws IOException {
        if ( pom.getElementsByTagName( "introspection" ).getLength() > 0 ) {
            return "a service is still configured to fetch its schema live instead of from a local copy";
        }

        NodeList kotlinFlags = pom.getElementsByTagName( GENERATE_KOTLIN_MODELS );
        for ( int i = 0; i < kotlinFlags.getLength(); i++ ) {
            if ( !"false".equals( kotlinFlags.item( i ).getTextContent().trim() ) ) {
                return "Kotlin model generation is not supported";
            }
        }

        for ( Element service : serviceElements( pom ) ) {
            String serviceName = service.getNodeName();
            List<Element> schemaPaths = childElements( service ).stream().filter( child -> "schemaPath".equals( child.getNodeName() ) ).collect(
                    Collectors.toList() );

            // Can throw PreparationFailure when the element name does not resolve to a directory
            // of its own.
            String expected = sanitizedSchemaFile( gqlRoot, serviceName ).getPath();
            if ( schemaPaths.size() != 1 || !expected.equals( schemaPaths.get( 0 ).getTextContent() ) ) {
                return "service '" + serviceName + "' does not build from its sanitized schema";
            }
        }

        return null;
    }

    /**
     * Runs the action directly when there is no security manager, otherwise inside doPrivileged.
     */
    static <T> T runPrivileged(IoAction<T> action) throws IOException {
        if ( System.getSecurityManager() == null ) {

            return action.run();
        }
        try {
            return AccessController.doPrivileged( (PrivilegedExceptionAction<T>) action::run );
        } catch (PrivilegedActionException e) {

            // The cast holds because IoAction can only throw IOException as a checked exception.
            throw (IOException) e.getException();
        }
    }

    /**
     * Like Callable, but limited to IOException, so runPrivileged can rethrow what it unwraps.
     */
    @FunctionalInterface
    interface IoAction<T> {
        T run() throws IOException;
    }
}
