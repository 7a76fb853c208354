/*
 * Serves RDS file operations by mapping an operation name to a command processor registered in
 * doInit. processCmd reads that name from the second meta string and hands the request to the
 * matching processor. Most processors read a path from the first meta string, resolve it through
 * RdsFileSecurity and perform one file action. They answer with meta data, where an empty string
 * means plain success, or with an error message whose paths are HTML-encoded. Helpers on the outer
 * servlet handle path resolution, directory creation and the names used in messages.
 */
package coldfusion.rds;

import coldfusion.security.AuthorizedUser;
import coldfusion.security.ESAPIUtils;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;

/** Handles RDS file operations.
**/

public class FileServlet extends RdsCmdProcessorCompositeServlet {

	/**
	 * Keys are uppercase because processCmd uppercases the requested operation before the lookup.
	 */
	public void doInit() throws ServletException {
		addCmdProcessor( "READ", new FileReadOperator() );
		addCmdProcessor( "WRITE", new FileWriteOperator() );
		addCmdProcessor( "RENAME", new FileRenameOperator() );
		addCmdProcessor( "REMOVE", new FileDeleteOperator() );
		addCmdProcessor( "EXISTENCE", new FileExistsOperator() );
		addCmdProcessor( "CREATE", new FileCreateDirectoryOperator() );
		addCmdProcessor( "CF_DIRECTORY", new FileCFDirectoryOperator() );
	}
	
	/**
	 * The second meta argument of the request names the operation,
	 * which is dispatched to the matching command processor.
	 */
	protected void processCmd( RdsRequest request, RdsResponse response, AuthorizedUser user ) throws ServletException, IOException {
		// Uppercasing makes the lookup case-insensitive, so "read" and "Read" both reach
		// FileReadOperator.
		String operation = request.getMetaString( 1 ).toUpperCase(); // force uppercase

		RdsCmdProcessor rcp = getCmdProcessor( operation );
		if ( rcp == null )
		{
			// The operation name comes straight from the request, so it is HTML-encoded before it
			// goes into the message.
			response.setError( RB.getString( this, "FileServlet.UnsupportedOperation", ESAPIUtils.encodeForHTML(operation,false) ) );
			return;
		}
		rcp.processCmd( request, response, user );
	}
	
	File getCanonicalFile( String path ) throws IOException {
		return RdsFileSecurity.resolveCanonical( path );
	}
	
	File createDirectory( String name ) throws IOException {		
		// FileCreateDirectoryOperator passes an already canonical path, so only the drive letter
		// is normalized here.
		name = resolvePath( name );		
						
		File dir = new File(name);
								
		// An existing file or directory of that name is an error, so asking twice for the same
		// directory fails the second time.
		if ( dir.exists() ) {
			throw new IOException( RB.getString( this, "FileServlet.FileAlreadyExists",
					ESAPIUtils.encodeForHTMLFilePath(name)) );
		}				
			
		// mkdirs also creates missing parents; a false result covers any failure without naming
		// the cause.
		if ( !dir.mkdirs() ) {
			throw new IOException( RB.getString( this, "FileServlet.CreateDirError",
					ESAPIUtils.encodeForHTMLFilePath(name) ) );
		}
	
		return dir;
	}
	
	/**
	 * Supplies the name for delete error messages: the canonical path when it can be resolved,
	 * otherwise the absolute path.
	 */
	String getFileName( File f ) {  
	  String fileName = null;
		try
		{
			 fileName = f.getCanonicalPath();
		}
		catch (IOException e)
		{
			  fileName = f.getAbsolutePath();
		} 
		return fileName;
	}
	
	String resolvePath(String name) {
		return RdsFileSecurity.normalizeDriveLetter( name );
	}	
	
	class FileReadOperator extends RdsCmdProcessor {
		@Override
		public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws IOException, ServletException {
			String filename = request.getMetaString( 0 );
			File file = getCanonicalFile( filename );
			InputStream in = RdsFileSecurity.openRead( file );
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The whole file is buffered in memory, 255 bytes per read, and sent as one meta
				// entry.
				byte[] buf = new byte[ 255 ];
				int numRead = in.read( buf );
				while ( numRead != -1 ) {
					out.write( buf, 0, numRead );
					numRead = in.read( buf );
				}

				response.addMetaData( out.toByteArray() );

			} finally {
				if ( in != null ) {
					in.close();
				}
			}
			Date lastMod = new Date( file.lastModified() );
			String lastModString;
			// SimpleDateFormat is not thread-safe
			synchronized ( formatter ) {
				lastModString = formatter.format( lastMod );
			}

			response.addMetaData( lastModString );
			if ( file.canWrite() ) {
				response.addMetaData( "Normal" );
			} else {
				response.addMetaData( "Read only" );
			}
		}

	}
	/**
	 * Shared by all requests and guarded by the synchronized block in FileReadOperator; the
	 * pattern gives a 12-hour time with an AM/PM marker, three spaces, then the month/day/year
	 * date.
	 */
	private static DateFormat formatter = new SimpleDateFormat( "hh:mm:ssa   MM/dd/yyyy" );

	

	class FileWriteOperator extends RdsCmdProcessor {
		@Override
		public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws IOException, ServletException {
			String filename = request.getMetaString( 0 );
			File file = getCanonicalFile( filename );
			// The file content arrives as raw bytes in the fourth meta entry.
			byte[] filedata = request.getMetaBytes( 3 );

			// A failure in openWrite itself propagates out of processCmd; only failures while
			// writing are turned into a WriteError response.
			OutputStream fout = RdsFileSecurity.openWrite( file );
			try {
				fout.write( filedata );
				// "XX" is the success reply for a write, unlike the empty string the other
				// operations send.
				response.addMetaData( "XX" );

			} catch ( Throwable th ) {
				response.setError( RB.getString( this, "FileServlet.WriteError" ), th );
			} finally {
				if ( fout != null ) {
					fout.close();
				}
			}
		}

	}

	class FileRenameOperator extends RdsCmdProcessor {
		@Override
		public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws IOException, ServletException {
			String filename = request.getMetaString( 0 );
			File file = getCanonicalFile( filename );
			String newPath = request.getMetaString( 3 );
			File newFile = getCanonicalFile( newPath );
			// renameTo reports only a boolean, so the error names both requested paths but gives
			// no cause.
			boolean success = file.renameTo( newFile );
			if ( success ) {
				response.addMetaData( "" );
			} else {
				response.setError( RB.getString( this, "FileServlet.RenameError", ESAPIUtils.encodeForHTMLFilePath(filename), ESAPIUtils.encodeForHTMLFilePath(newPath) ) );
			}

		}
	}

	class FileDeleteOperator extends RdsCmdProcessor {
		@Override
		public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws IOException, ServletException {
			String filename = request.getMetaString( 0 );

			File file = getCanonicalFile( filename );
			try {
				// Any IOException from the recursion, including one from reading the attributes of
				// a missing path, becomes a single DeleteError response; entries removed before
				// the failure stay deleted.
				deleteAll( file );
				response.addMetaData( "" );
			} catch ( IOException ioe ) {
				response.setError( RB.getString( this, "FileServlet.DeleteError", ESAPIUtils.encodeForHTMLFilePath(filename) ) );
			}
		}

		private void deleteAll( File f ) throws IOException {
			if ( RdsFileSecurity.isFileProtectionEnforced() ) {
				deleteAllWithoutFollowingLinks( f );
			} else {
				// Children are deleted first because a directory can only be removed once it is
				// empty; a null list means the directory could not be read.
				if ( f.isDirectory() ) {
					String files[] = f.list();
					if ( files == null ) {
						throw new IOException( RB.getString( this, "FileServlet.DeleteError", ESAPIUtils.encodeForHTMLFilePath(getFileName( f )) ) );
					}
					for ( int i = 0; i < files.length; i++ ) {
						File child = new File( f, files[ i ] );
						deleteAll( child );
					}
				}

				if ( !f.delete() ) {
					throw new IOException( RB.getString( this, "FileServlet.DeleteError", ESAPIUtils.encodeForHTMLFilePath(getFileName( f )) ) );
				}

			}

		}
		
		private void deleteAllWithoutFollowingLinks( File f ) throws IOException {
			Path path = f.toPath();
			// NOFOLLOW_LINKS makes a symbolic link report as a non-directory, so this branch
			// deletes the link itself and does not walk into its target.
			BasicFileAttributes attrs = Files.readAttributes( path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS );
			if ( attrs.isDirectory() ) {
				String[] files = f.list();
				if ( files == null ) {
					throw new IOException( RB.getString( this, "FileServlet.DeleteError",
							ESAPIUtils.encodeForHTMLFilePath(getFileName( f ))) );
				}
				for ( String name : files ) {
					deleteAllWithoutFollowingLinks( new File( f, name ) );
				}
			}
			// Files.delete throws an IOException on failure instead of returning false, and that
			// exception reaches processCmd's catch.
			Files.delete( path );
		}
	}

	class FileCFDirectoryOperator extends RdsCmdProcessor {
		@Override
		public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws IOException, ServletException {
			// Takes no path and answers with the runtime service's root directory.
			response.addMetaData( ServiceFactory.getRuntimeService().getRootDir() );
		}
	}

	class FileCreateDirectoryOperator extends RdsCmdProcessor {
		@Override
		public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws IOException, ServletException {
			String filename = request.getMetaString( 0 );

			File dirFile = getCanonicalFile( filename );

			try {
				// Errors from createDirectory, such as an existing directory, are replaced by a
				// CreateDirError that names the path the client sent, with the caught exception
				// attached.
				createDirectory( dirFile.getPath() );
				response.addMetaData( "" );

			} catch ( IOException e ) {
				response.setError( RB.getString( this, "FileServlet.CreateDirError", ESAPIUtils.encodeForHTMLFilePath(filename) ), e );
			}

		}
	}

	class FileExistsOperator extends RdsCmdProcessor {
		@Override
		public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws IOException, ServletException {
			String filename = request.getMetaString( 0 );
			File file;

			// a path that cannot be resolved is reported as missing
			try {
				file = getCanonicalFile( filename );
			} catch ( IOException e ) {
				response.setError( RB.getString( this, "FileServlet.NoPath", ESAPIUtils.encodeForHTMLFilePath(filename) ) );
				return;
			}

			// Success is an empty meta entry; a missing file gets the same NoPath error as an
			// unresolvable path, so the client cannot tell the two apart.
			boolean success = file.exists();
			if ( success ) {
				response.addMetaData( "" );
			} else {
				response.setError( RB.getString( this, "FileServlet.NoPath", ESAPIUtils.encodeForHTMLFilePath(filename) ) );
			}
		}
	}

}
