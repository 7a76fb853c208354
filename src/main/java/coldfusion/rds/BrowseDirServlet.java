/*
 * Answers an RDS directory-browse request: an empty first meta string lists starting roots, and
 * any other value lists the entries of that directory. Each root becomes three meta entries. Each
 * directory entry becomes five: a type marker, the name, attribute flags, the size, and the
 * modified time as a Windows FILETIME pair.
 */
package coldfusion.rds;

import coldfusion.security.AuthorizedUser;
import coldfusion.server.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javax.servlet.ServletException;

/** Lists root drives and directory contents for RDS clients.
**/

public class BrowseDirServlet extends RdsServlet {
	
	// Windows file attribute flags reported to the client
	private long FILE_ATTRIBUTE_READONLY = 1L;
	private long FILE_ATTRIBUTE_HIDDEN = 2L;
	private long FILE_ATTRIBUTE_ARCHIVE = 32L;
	private long FILE_ATTRIBUTE_NORMAL = 128L;



	// Does the work involved in dispatching the operation:

	protected void processCmd( RdsRequest req, RdsResponse resp, AuthorizedUser user ) throws ServletException, IOException {
		String dir = req.getMetaString( 0 );

		if ( dir.equals( "" ) ) {
			listRoots( req, resp, user );
		} else {
			listDir( req, resp, dir, user );
		}
}

void listRoots( RdsRequest req, RdsResponse resp, AuthorizedUser user ) throws ServletException, IOException {
		File[] roots;

		// With file protection enforced, only the install root is offered as a starting point
		// instead of every drive.
		if ( RdsFileSecurity.isFileProtectionEnforced() ) {
			File installRootFile = RdsFileSecurity.getInstallRootFile();
			roots = new File[] { installRootFile };
		} else {
			roots = listRootDrives();
		}

		for ( int i = 0; i < roots.length; i++ ) {
			String path = roots[ i ].getPath();
			resp.addMetaData( "3" );
			resp.addMetaData( path );
			resp.addMetaData( "" );
		}
	
}

void listDir( RdsRequest req, RdsResponse resp, String dirName, AuthorizedUser user ) throws ServletException, IOException {	 				
		File dir = RdsFileSecurity.resolveCanonical(dirName);

		String[] files = dir.list();
		// an unreadable or missing directory is listed as empty
		if (files==null)  files = new String[0]; 
		// Sorting keeps listings in a stable order for the client, using the platform-dependent
		// rule in FileComparator.
		Arrays.sort( files, FileComparator.instance() );
		
		for ( int i = 0; i < files.length; i++ ) {
			File f = new File( dir, files[ i ] );
			// A name that disappeared after listing fails exists() and is sent as a file.
			if ( f.exists() && f.isDirectory() ) {
				resp.addMetaData( "D:" );
			} else {
				resp.addMetaData( "F:" );
			}
			resp.addMetaData( files[ i ] );
			// Every entry starts with ARCHIVE (32); a hidden, non-writable file gets 32 | 2 | 1 =
			// 35.
			long fileAttrib = FILE_ATTRIBUTE_ARCHIVE;
			if ( f.isHidden() ) fileAttrib = fileAttrib | FILE_ATTRIBUTE_HIDDEN;
			if ( !f.canWrite() ) fileAttrib = fileAttrib | FILE_ATTRIBUTE_READONLY;
			resp.addMetaData( String.valueOf( fileAttrib ) );
			resp.addMetaData( new Long( f.length() ).toString() );

			// Convert java long time to Win32 FILETIME double word (2) pair.
			long modDate = f.lastModified();
			modDate = modDate + 11644473600000L; // shift epoch from 1970 to 1601
			modDate = modDate * 10000; // milliseconds to 100-nanosecond intervals
			// Worked value: a lastModified of 0 becomes 116444736000000000, which gives high =
			// 27111902 and low = -717324288, because the int cast keeps the lower 32 bits as a
			// signed value.
			int low = ( int ) modDate;
			int high = ( int ) ( modDate >> 32 );
			resp.addMetaData( String.valueOf( low ) + "," + String.valueOf( high ) );
		}
	
}
		
	/** Returns the file system roots.
	 */	
	public static File[] listRootDrives() {
		return File.listRoots();
	}
	
	

	static class FileComparator implements Comparator {
		static FileComparator _instance = new FileComparator();

		public static FileComparator instance() {
			return _instance;
		}

		@Override
		public int compare( Object o1, Object o2 ) {

			// The sorted values are file name strings from File.list(), hence the casts. On
			// Windows names are compared after lowercasing, so "a" sorts before "B"; elsewhere
			// plain compareTo puts "B" first.
			String s1 = (String) o1;
			String s2 = (String) o2;
			if ( SystemInfo.isWindows() ) {
				s1 = s1.toLowerCase();
				s2 = s2.toLowerCase();
			}
			return s1.toString().compareTo( s2 );
		}
	}

}
