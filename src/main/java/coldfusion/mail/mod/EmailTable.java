/*
 * Turns a batch of POP3 or IMAP messages into query rows, one row per message and one column per
 * requested field name. populate walks each message and, for each column label, reads a header, a
 * flag, the folder UID, a body text found by recursing through the MIME parts, or a list of
 * attachment names. The attachments column also fills a content-id table that the cids column
 * reads, so attachments must come earlier in the field list. When an attachment path is given, the
 * attachmentfiles column walks the parts again and writes each permitted attachment under that
 * directory. Before each write it checks that the target stays inside the directory, runs a
 * sandbox write check under the caller's access context, and applies the accept-list and
 * blocked-extension policy; names in the result lists are joined with a tab.
 */
package coldfusion.mail.mod;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.util.AttachmentSavePolicy;
import coldfusion.util.BlockedExtensions;
import coldfusion.util.IOUtils;
import coldfusion.util.URLDecoder;
import coldfusion.util.Utils;
import coldfusion.vfs.SandboxFileGuard;
import coldfusion.vfs.VFSFileFactory;

import com.beetstra.jutf7.CharsetProvider;
import com.sun.mail.imap.IMAPBodyPart;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.util.MimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * Used to parse and return IMAP/POP3 email messages in a more readable format
 */
class EmailTable extends QueryTable {

    /**
     * Read once from the JVM system property when the class loads; when true, populate reads each
     * message through a detached MimeMessage copy instead of the server-backed message.
     */
    private static final boolean faultyServer = Boolean.getBoolean("coldfusion.mail.faultyserver");

    // use an invisible ascii character to separate attachment file names
    private final String attachment_separator = "\t";

    /**
     * Fallback name for image parts that yield no file name; getFilename appends the image subtype
     * to it, e.g. "Embedded Image.png".
     */
    private final String embedded_image_filename = "Embedded Image";

    /**
     * Directory for saved attachments. When null the accept list is not parsed and the
     * attachmentfiles column stays null.
     */
    protected String attachment_path;

    /**
     * Passed to Utils.getFullName for named attachments; generated ATT names always request a
     * unique name whatever this holds.
     */
    protected boolean unique_filenames = false;

    /**
     * Access context of the code that started populate, reused by every SandboxFileGuard write
     * check made while saving attachments.
     */
    private AccessControlContext callerContext;

    /**
     * Captures the current access context here, at the caller's entry point, so the later
     * file-write checks are judged against the caller's permissions.
     */
    public void populate(Folder folder, String[] fields, Message[] msgs,
                         String path, boolean unique, String accept)
            throws MessagingException {
        populate(folder, fields, msgs, path, unique, accept,
                AccessController.getContext());
    }

    public void populate(Folder folder, String[] fields, Message[] msgs,
                         String path, boolean unique, String accept,
                         AccessControlContext callerContext) throws MessagingException {
        // Stored in a field because the recursive attachment writers reach it without a parameter;
        // populate must set it before any attachment is saved.
        this.callerContext = callerContext;

        attachment_path = path;
        unique_filenames = unique;

        // The column labels produced here drive the per-column dispatch below; any label not
        // matched by a named case is read as a raw header of that name.
        meta = new EmailTableMetaData(fields);

        col_count = meta.getColumnCount();
        col_names = meta.getColumnLabels();

        // Reserves one row per message, since each message adds exactly one row or aborts the
        // whole call.
        ensureCapacity(msgs.length);

        // Shared across loop iterations; the cids column returns whatever the attachments column
        // last stored here, which is why attachments must be processed first in the same row.
        Struct cidTable = null;

        String[] accepted = null;

        // Parsing happens once, before any message is read, so an invalid accept list fails
        // through InvalidValException before any file is written.
        if (attachment_path != null)
            accepted = parseAccept(accept);

        for (int i = 0; i < msgs.length; i++) {
            try {

                // cast to MimeMessage
                MimeMessage cmsg = (MimeMessage) msgs[i];

                // cmsg stays the server-backed message and is used for number, received date, line
                // count and UID, which a detached copy cannot supply.
                MimeMessage msg = cmsg;
                if (faultyServer) {
                    // The MimeMessage copy constructor reads the whole source message into a new,
                    // independent message, so later content reads do not go back to the server.
                    msg = new MimeMessage(cmsg);
                }

                // Read once per message and reused by all six flag columns; each reports "yes" or
                // "no" rather than a boolean.
                Flags msgFlgs = msg.getFlags();
                Object col_data[] = new Object[col_count];

                for (int j = 0; j < col_count; j++) {
                    if ("date".equalsIgnoreCase(col_names[j])) {

                        col_data[j] = msg.getHeader("Date", null);

                    } else if ("from".equalsIgnoreCase(col_names[j])) {

                        // Passing "," joins repeated From headers into one comma-separated value
                        // before decoding.
                        String from = msg.getHeader("From", ",");
                        if (from == null)
                            from = msg.getHeader("Sender", ",");

                        col_data[j] = decode(from);

                    } else if ("messagenumber".equalsIgnoreCase(col_names[j])) {
                        // The number comes from the original message because it identifies the
                        // message's position in its folder.
                        col_data[j] = new Integer(cmsg.getMessageNumber());
                    } else if ("sentdate".equalsIgnoreCase(col_names[j])) {
                        if (msg.getSentDate() != null) {
                            col_data[j] = new OleDateTime(msg.getSentDate()).toString();
                        }
                    } else if ("rxddate".equalsIgnoreCase(col_names[j])) {
                        // Received date comes from the original message, because a detached copy
                        // cannot report it; POP3 has none, which leaves the column null.
                        if (cmsg.getReceivedDate() != null)
                            col_data[j] = new OleDateTime(cmsg.getReceivedDate()).toString();
                    } else if ("size".equalsIgnoreCase(col_names[j])) {

                        // Size is read from msg, so with the detached copy it reflects the copy
                        // rather than the server's count.
                        col_data[j] = new Integer(msg.getSize());

                    } else if ("lines".equalsIgnoreCase(col_names[j])) {
                        try {
                            // getLineCount returns -1 when the line count is unknown; that case
                            // and any failure both yield 0 instead of a negative value.
                            if (cmsg.getLineCount() > -1)
                                col_data[j] = new Integer(cmsg.getLineCount());
                            else
                                col_data[j] = new Integer(0);
                        } catch (javax.mail.MessagingException me) {
                            col_data[j] = new Integer(0);
                        }

                    } else if ("answered".equalsIgnoreCase(col_names[j])) {

                        if (msgFlgs.contains(Flags.Flag.ANSWERED)) {
                            col_data[j] = "yes";
                        } else {
                            col_data[j] = "no";
                        }
                    } else if ("deleted".equalsIgnoreCase(col_names[j])) {

                        if (msgFlgs.contains(Flags.Flag.DELETED)) {
                            col_data[j] = "yes";
                        } else {
                            col_data[j] = "no";
                        }
                    } else if ("draft".equalsIgnoreCase(col_names[j])) {

                        if (msgFlgs.contains(Flags.Flag.DRAFT)) {
                            col_data[j] = "yes";
                        } else {
                            col_data[j] = "no";
                        }

                    } else if ("flagged".equalsIgnoreCase(col_names[j])) {

                        if (msgFlgs.contains(Flags.Flag.FLAGGED)) {
                            col_data[j] = "yes";
                        } else {
                            col_data[j] = "no";
                        }
                    } else if ("recent".equalsIgnoreCase(col_names[j])) {

                        if (msgFlgs.contains(Flags.Flag.RECENT)) {
                            col_data[j] = "yes";
                        } else {
                            col_data[j] = "no";
                        }
                    } else if ("seen".equalsIgnoreCase(col_names[j])) {

                        if (msgFlgs.contains(Flags.Flag.SEEN)) {
                            col_data[j] = "yes";
                        } else {
                            col_data[j] = "no";
                        }
                    } else if ("replyto".equalsIgnoreCase(col_names[j])) {

                        // Falls back from Reply-To to From and then Sender, so the column is null
                        // only when all three headers are missing.
                        String replyto = msg.getHeader("Reply-To", ",");
                        if (replyto == null)
                            replyto = msg.getHeader("From", ",");

                        if (replyto == null)
                            replyto = msg.getHeader("Sender", ",");

                        col_data[j] = decode(replyto);
                    } else if ("subject".equalsIgnoreCase(col_names[j])) {
                        col_data[j] = msg.getSubject();
                    } else if ("cc".equalsIgnoreCase(col_names[j])) {
                        col_data[j] = decode(msg.getHeader("CC", ","));
                    } else if ("to".equalsIgnoreCase(col_names[j])) {
                        col_data[j] = decode(msg.getHeader("To", ","));
                    } else if ("header".equalsIgnoreCase(col_names[j])) {
                        // Rebuilds the full header block as "Name: value" lines ending in CRLF;
                        // the trim removes the trailing CRLF of the last line.
                        StringBuffer buf = new StringBuffer();
                        Enumeration headers = msg.getAllHeaders();
                        while (headers.hasMoreElements()) {
                            Header hdr = (Header) headers.nextElement();
                            buf.append(hdr.getName());
                            buf.append(": ");
                            buf.append(hdr.getValue());
                            buf.append("\r\n");
                        }
                        col_data[j] = buf.toString().trim();
                    } else if ("messageid".equalsIgnoreCase(col_names[j])) {
                        col_data[j] = decode(msg.getHeader("Message-ID", ","));
                    } else if ("uid".equalsIgnoreCase(col_names[j])) {
                        // POP3 gives a string UID and IMAP a numeric one converted to text; any
                        // other folder type leaves an empty string.
                        String uid = "";
                        if (folder instanceof POP3Folder) {
                            uid = ((POP3Folder) folder).getUID(cmsg);
                        } else if (folder instanceof IMAPFolder) {
                            uid = "" + ((IMAPFolder) folder).getUID(cmsg);
                        }
                        col_data[j] = uid;
                    } else if ("body".equalsIgnoreCase(col_names[j])) {
                        try {
                            // Body failures become an empty string rather than aborting the row;
                            // getPartBody itself returns an error text when content cannot be
                            // read.
                            col_data[j] = this.getPartBody(msg);
                        } catch (javax.mail.MessagingException e) {
                            col_data[j] = "";
                        }
                    } else if ("textbody".equalsIgnoreCase(col_names[j])) {
                        try {
                            // getText returns null when the message has no text/plain part, so the
                            // column is null rather than empty in that case.
                            col_data[j] = getText(msg, "plain");
                        } catch (javax.mail.MessagingException e) {
                            col_data[j] = "";
                        }
                    } else if ("htmlbody".equalsIgnoreCase(col_names[j])) {
                        try {
                            col_data[j] = this.getText(msg, "html");
                        } catch (javax.mail.MessagingException e) {
                            col_data[j] = "";
                        }
                    } else if ("attachments".equalsIgnoreCase(col_names[j])) {
                        // the getAttachmentName function returns a list of file names
                        // separated by the character defined in the attachment_separator
                        // variable. Parse this list with a java.util.StringTokenizer,
                        // collect the file names and join them again. Some attachments
                        // have content ids attached to them, which are embedded in the
                        // body of the text; these are collected in the cidTable struct,
                        // keyed by file name, and returned in the "cids" column.
                        String data = getAttachmentName(msg);


                        // Every name from getAttachmentName starts with the tab separator, so the
                        // joined string begins with one, e.g. "\ta.pdf\tlogo.png".
                        if (data.startsWith(attachment_separator))
                            data = data.substring(1);

                        // A new table per message that reaches this column, so content ids from an
                        // earlier message are not carried into this row.
                        cidTable = new Struct();
                        StringTokenizer st = new StringTokenizer(data, attachment_separator);
                        List<String> attachments = new ArrayList<String>();

                        while (st.hasMoreTokens()) {
                            String token = st.nextToken();

                            // check whether the file name contains a unique
                            // content id tag
                            int indx = token.indexOf(" [cid:");

                            // Worked example: token "logo.png [cid:abc]" gives indx 8, key
                            // "logo.png", and value from index 14 up to the last character, "abc".
                            if (indx != -1) {
                                // file name has a <cid> tag
                                // first: extract the filename
                                String key = token.substring(0, indx);
                                // second: get the content id. Add 6 characters to
                                // compensate for the index of " [cid:"

                                // minus the last character to get rid of the
                                // ending "]"
                                String value = token.substring(indx + 6,
                                        token.length() - 1);
                                cidTable.put(key, value
                                        .substring(0, value.length()));
                                // add the file name to the list of attachments
                                attachments.add(key);
                            } else {
                                // add the file name to the list of attachments
                                attachments.add(token);
                            }

                        }

                        // Rejoins the plain names with tabs, so the column holds names without
                        // their cid suffixes.
                        col_data[j] = Utils.join(attachment_separator, attachments);

                    } else if ("cids".equalsIgnoreCase(col_names[j])) {
                        // Holds the table built by the attachments column of this row only if that
                        // column came earlier; otherwise it holds the previous row's table or
                        // null.
                        col_data[j] = cidTable;

                    } else if ("attachmentfiles".equalsIgnoreCase(col_names[j])) {

                        if (attachment_path != null) {
                            // Passes isRoot true so the message itself is not written out as an
                            // embedded message or an unnamed stream; only its inner parts can be
                            // saved.
                            String data = getAttachmentPath(msg, attachment_path,
                                    unique_filenames, true, accept, accepted);

                            // Same leading-tab removal as for attachment names, leaving a
                            // tab-separated list of canonical paths.
                            if (data.startsWith(attachment_separator))
                                data = data.substring(1);

                            col_data[j] = data;
                        }

                    } else {
                        // Unknown labels are looked up as header names, case-insensitively by
                        // JavaMail, and repeated headers are comma-joined.
                        col_data[j] = decode(msg.getHeader(col_names[j], ","));
                    }
                }

                addRow(col_data);

            } catch (Exception ex) {
                // A failure on any message aborts populate; rows already added stay in the table,
                // and non-mail exceptions are wrapped so callers see only MessagingException.
                if (ex instanceof MessagingException) {
                    throw (MessagingException) ex;
                }
                throw new MessagingException(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Returns null for a missing header so the column stays null; otherwise decodes RFC 2047
     * encoded words.
     */
    private String decode(String s) throws Exception {
        if (s == null) {
            return null;
        }
        // quoted display names may contain encoded words, so parse the
        // value as an address list first
        if (s.indexOf("\"=?") != -1) {
            try {

                // Parsing first lets each address be decoded separately, so an encoded word inside
                // a quoted display name is decoded even when plain decodeText would not match it.
                InternetAddress[] ia = InternetAddress.parse(s);
                return toString(ia);
            } catch (AddressException ae) {
                // not an address list, try if decodeText can do anything
                return MimeUtility.decodeText(s);
            }
        } else {
            return MimeUtility.decodeText(s);
        }

    }

    /**
     * Joins the decoded string form of each element with commas and no space; a null array gives
     * an empty string.
     */
    private String toString(Object array[]) throws Exception {
        StringBuffer buffer = new StringBuffer();

        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (i != 0)
                    buffer.append(',');
                buffer.append(MimeUtility.decodeText(array[i].toString()));
            }
        }

        return buffer.toString();
    }

    /**
     * Extract the body of the given Part object. This method does not
     * return any headers. Get the attachment information by calling
     * getAttachmentName()
     *
     * @param p The part to examine.
     */
    protected String getPartBody(Part p) throws MessagingException {
		// Null gives an empty body rather than an error, so recursive calls on missing parts add
		// nothing.
		if (p == null) {
      return "";
    }

		Object content;
		String filename;

        try {
            // Uses the charset fallback so parts whose charset the JVM lacks can still produce
            // text.
            content = getContentIncludingAdditionalCharsets(p);
            filename = null;
        } catch (IOException e) {
            return "Unable to retrieve message content: " + e.toString();
        }

        // Check for a file name. Could be inline or attachment
		try {
			// Any failure while finding a file name is treated as no name, so the part is then
			// handled as inline content.
			filename = getFilename(p);
		} catch (Exception ex) {
            // no-op
        }
		
        // Only unnamed text parts contribute their text; a named text part is an attachment and
        // falls through to the final branch, which returns an empty string for it.
        if (p.isMimeType("text/*") && filename == null) {

          if (content instanceof String) {
            return (String) content;
          } else {
            return "";
          }
        }

        if (p.isMimeType("multipart/*")) {

            StringBuffer buffer = new StringBuffer();

          // Concatenates each child's body in order; for alternative and report containers only
          // the first child is used, so a text/plain plus text/html pair yields just the plain
          // text.
          if (!(content instanceof Multipart)) return "";
          Multipart mp = (Multipart) content;
            int count = mp.getCount();
            for (int i = 0; i < count; i++) {
                BodyPart bp = mp.getBodyPart(i);
                buffer.append(this.getPartBody(bp));

                // Prefer the first version
                if (p.isMimeType("multipart/alternative") || p.isMimeType("multipart/report")) break;
            }

            return buffer.toString();
        }

        // Embedded messages are unwrapped and their bodies included inline in the result.
        if (p.isMimeType("message/rfc822")) {
          if (!(content instanceof Part)) return "";
          return this.getPartBody((Part) content);
        }

            // For other types: unnamed string content is returned, undecoded stream content is
            // dropped, and other unnamed objects use their toString form.
            if (content instanceof String && filename == null) {

          return (String) content;

        } else if (content instanceof InputStream) {
          // encoded attachment stripped from message
          return "";

        } else {
          if (filename == null) {
            return content.toString();
          }

          return "";
        }
      }

    private Object getContentIncludingAdditionalCharsets(Part p)
            throws IOException, MessagingException {
        try {
            // The normal path; the fallback below runs only when JavaMail reports an unsupported
            // charset.
            return p.getContent();
        } catch (UnsupportedEncodingException savedException) {
            // if message has display char encoding that isn't supported by the JVM.
            // the get content method throws exception so we get stream using input stream and convert using cf charset
            InputStream in = p.getInputStream();
            // Copies the transfer-decoded bytes one at a time into memory, since the text must be
            // decoded as a whole afterwards.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1)
                out.write(c);
            in.close();
            byte[] bytes = out.toByteArray();
            ContentType ct = new ContentType(p.getContentType());
            String charset = ct.getParameter("charset");
            // Looks the charset up in the jutf7 provider, which supplies UTF-7 charsets the JVM
            // may lack.
            CharsetProvider provider = new CharsetProvider();
            Charset cs = provider.charsetForName(charset);
            if (cs != null) {
                // Malformed or unmappable bytes are skipped rather than failing, so a partly
                // broken body still yields most of its text.
                CharsetDecoder d = cs.newDecoder();
                d.onMalformedInput(CodingErrorAction.IGNORE);
                d.onUnmappableCharacter(CodingErrorAction.IGNORE);
                try {
                    return d.decode(ByteBuffer.wrap(bytes)).toString();
                } catch (CharacterCodingException ce) {
                    // still cannot decode so convert to us-ascii so we can display most stuff
                    return new String(bytes, "US-ASCII");
                }
            } else
                throw savedException;
        }
    }

    /**
     * Depth-first search for the first part of MIME type text/type, skipping any part whose
     * disposition is attachment; returns null when none is found.
     */
    private String getText(Part p, String type)
            throws MessagingException {
        if (p == null) {
            return null;
        }

        String disp = null;
        try {
            disp = p.getDisposition();
        } catch (javax.mail.MessagingException me) {
            //no op
        }

        // Skips explicit attachments so an attached .txt or .html file is never taken as the
        // message body.
        if (disp != null && disp.equalsIgnoreCase("attachment")) {
            return null;
        }

        try {
            // type is the subtype only, e.g. "plain" matches text/plain and "html" matches
            // text/html.
            if (p.isMimeType("text/" + type)) {
                Object content;
                try {
                    content = getContentIncludingAdditionalCharsets(p);
                } catch (IOException e) {
                    return "Unable to retrieve message content: " + e.toString();
                }

                if (content instanceof String) {
                    return (String) content;

                } else {
                    return "";
                }
            }

            if (p.isMimeType("multipart/*")) {
                // Unlike the leaf case, this reads content without the charset fallback; an
                // IOException here ends the search with null.
                Object content = p.getContent();

                if (!(content instanceof Multipart)) return "";
                Multipart mp = (Multipart) content;
                int count = mp.getCount();
                for (int i = 0; i < count; i++) {
                    BodyPart bp = mp.getBodyPart(i);
                    String ret = this.getText(bp, type);
                    // The first non-null child result wins, so in a multipart/alternative the
                    // first matching alternative is returned.
                    if (ret != null) return ret;
                }
            }

        } catch (java.io.IOException ex) {
            // no text available
        }

        return null;
    }

    /**
     * Extract the attachment information of the given Part object.After the <p>
     * method has finished, the resulting string has the name of the attachment.
     *
     * @param p The part to examine.
     */
    protected String getAttachmentName(Part p) {
		// Returns a string where each attachment name is prefixed with a tab, so results from
		// nested parts can simply be concatenated.
		try {
			if (p == null) {
        return "";
      }

      String filename = null;
			try {
				filename = getFilename(p);
			}
			catch (Exception ex) {
                // no-op
            }

      // Text parts count as attachments only when they carry a file name; unnamed text is body
      // content.
      if (p.isMimeType("text/*") && filename != null) {
        return attachment_separator + filename;
      }

      // Embedded messages are not listed, and nothing inside them is searched for names.
      if (p.isMimeType("message/rfc822")) return "";

      if (p.isMimeType("multipart/*")) {
        StringBuffer buffer = new StringBuffer();

        try {
          // A failure on one body part skips only that part; a failure reading the multipart
          // itself keeps whatever was collected.
          Multipart mp = (Multipart) p.getContent();
          int count = mp.getCount();
          for (int i = 0; i < count; i++) {

            BodyPart bodyPart = null;
            try {
              bodyPart = mp.getBodyPart(i);
            } catch (javax.mail.MessagingException e) {
              continue;
            }

            buffer.append(this.getAttachmentName(bodyPart));
          }
        } catch (javax.mail.MessagingException e) {
          // no-op
        }

        return buffer.toString();
      }

			// Images are always listed, even without a name, and get their Content-ID appended as
			// " [cid:...]" so populate can map the name to the id.
			if (p.isMimeType("image/*")) {
				String cid = null;
				try {
					String contentId = ((MimePart) p).getContentID();
					if (contentId != null) {
            cid = " [cid:" + contentId + "]";
          }
				} catch (javax.mail.MessagingException e) {
					// A failure reading the Content-ID still lists the image, with the literal id
					// "error".
					cid = " [cid:error]";
				}
				if (filename == null) {
          // Reached only when getFilename threw, since it otherwise names unnamed images itself.
          filename = embedded_image_filename;
        }

				return attachment_separator + filename
						+ ((cid != null) ? cid : "");
			}

			// Any other part type is listed only when it has a file name.
			if (filename == null) {
        return "";
      }
			return attachment_separator + filename;

		} catch (javax.mail.MessagingException me) {
			return "";
		} catch (java.io.IOException e) {
			return "";
		}
	}

    /**
     * Save the attachment of the given Part object to the given path. After the <p>
     * method has finished, the resulting string has the name of the attachment <p>
     * file.
     *
     * @param p      The part to examine.
     * @param path   The path to write the attachment to.
     * @param unique Ensure unique file names.
     */
    protected String getAttachmentPath(Part p, String path, boolean unique, boolean isRoot, String accept, String[] accepted) {
        // Mirrors getAttachmentName's recursion but writes each accepted part to disk and returns
        // tab-prefixed canonical paths instead of names.
        if (p == null) {
            return "";
        }

        String filename = null;
        try {
            filename = getFilename(p);
        } catch (Exception ex) {
            // no-op
        }
        // The name is sanitized before any path is built; an empty result becomes null and the
        // part is then handled as unnamed.
        filename = Utils.sanitizeAttachmentFilename(filename).orElse(null);

        try {
            if (p.isMimeType("text/*")
                    && (filename != null)) {
                File f = Utils.getFullName(path, filename, unique);

                // The full target must resolve inside the configured directory; otherwise the
                // write is skipped and only a warning naming the directory is logged.
                if (!Utils.isWithinBase(f, path)) {
                    CFLogs.SERVER_LOG.warn("Blocked attachment write, target outside configured directory [" + path + "]");
                    return "";
                }
                // Runs the sandbox write check with the caller's context captured in populate,
                // before the accept policy and before the file is created.
                SandboxFileGuard.check("write", f.getAbsolutePath(), callerContext);

                // The accept check sees the canonical target path while the policy sees the
                // sanitized name; both must allow the part before anything is saved.
                if (allowAttachment(p, filename, f.getCanonicalPath(), accept, accepted)) {
                    IOUtils.saveFile(f, p.getInputStream());
                    return attachment_separator + f.getCanonicalPath();
                } else
                    return "";
            }

            if (p.isMimeType("message/rfc822")) {
                // The root message is never saved as an .eml file; embedded messages below it are
                // written whole through writeMessageToFile.
                if (isRoot)
                    return "";
                else
                    return writeMessageToFile(p, filename, path, unique, accept, accepted);
            }

      if (p.isMimeType("multipart/*")) {
        StringBuffer buffer = new StringBuffer();

        try {
          Multipart mp = (Multipart) p.getContent();
          int count = mp.getCount();
          for (int i = 0; i < count; i++) {
            BodyPart bodyPart = null;
            try {
              bodyPart = mp.getBodyPart(i);
            } catch (javax.mail.MessagingException e) {
              continue;
            }

            // Children are passed isRoot false, so unnamed stream parts and embedded messages
            // inside the message can be saved.
            buffer.append(this.getAttachmentPath(bodyPart, path, unique, false, accept, accepted));
          }
        } catch (javax.mail.MessagingException e) {
          // no-op
        }

        return buffer.toString();
      }

      try {
        File f;
        if (filename == null) {
          // An unnamed part is saved only when it is below the root and its content is a raw
          // stream, i.e. a type JavaMail does not turn into an object.
          if (isRoot || !(p.getContent() instanceof InputStream)) {
            return "";
          }

          // Generated names look like "ATT1700000000000.att" and always request uniqueness,
          // because two parts can be handled within the same millisecond.
          filename = "ATT" + System.currentTimeMillis() + ".att";
          f = Utils.getFullName(path, filename, true);

        } else {
          f = Utils.getFullName(path, filename, unique);
        }

        if (!Utils.isWithinBase(f, path)) {
          CFLogs.SERVER_LOG.warn("Blocked attachment write, target outside configured directory [" + path + "]");
          return "";
        }
        SandboxFileGuard.check("write", f.getAbsolutePath(), callerContext);

        // Same checks and write as the text branch above; read or write failures in this block
        // fall through to the final empty result.
        if (allowAttachment(p, filename, f.getCanonicalPath(), accept, accepted)) {
          IOUtils.saveFile(f, p.getInputStream());
          return attachment_separator + f.getCanonicalPath();
        } else {
          return "";
        }
      } catch (java.io.IOException ex) {
            // skip
      } catch (javax.mail.MessagingException ex) {
        // skip
      }
    } catch (javax.mail.MessagingException me) {
      return "";
    } catch (java.io.IOException e) {
      return "";
    }
    // Reached after a skipped IOException or MessagingException in the final block, so that part
    // adds nothing to the list.
    return "";
  }

	/**
	 * Turns the accept string into a token array; a value the policy cannot parse becomes
	 * InvalidValException.
	 */
	private String[] parseAccept(String accept)
	{
		try {
			return AttachmentSavePolicy.parseAccept(accept);
		} catch (IllegalArgumentException e) {
			throw new InvalidValException();
		}
	}
	
	private boolean allowAttachment(Part p, String filename, String acceptFilename, String accept, String[] accepted)
	{
		// matchesAccept reflects only the accept list; AttachmentSavePolicy decides from it, the
		// file name and the tokens whether saving is allowed.
		boolean matchesAccept = isSafe(p, acceptFilename, accept, accepted);
		boolean allowed = AttachmentSavePolicy.isSaveAllowed(filename, accepted, matchesAccept);
		if (!allowed && BlockedExtensions.isBlocked(filename)) {
			// Carriage returns, line feeds and Unicode line and paragraph separators are removed
			// or replaced so the logged name stays on one log line.
			CFLogs.SERVER_LOG.warn("This mail attachment was blocked because its file type isn't permitted: " + Utils.stripCRLF(filename).replaceAll("[\\u2028\\u2029]", "_"));
		}
		return allowed;
	}
	
    /**
     * Checks whether the part matches one of the accepted mime types or
     * file extensions; logs an error if it does not.
     */
    private boolean isSafe(Part p, String filename, String accept, String[] accepted) {
        // A missing or empty list, or a single "*", accepts everything without checking the part.
        if (accepted == null || accepted.length == 0 || accepted.length == 1 && accepted[0].trim().equals("*"))
            // If accepted is a "*", return true.
            return true;

        boolean isSafe = false;
        String lFilename = (filename != null) ? filename.toLowerCase() : "";

        // Check if mimetype or extension is in accepted list.
        for (String thisTok : accepted) {
            if (thisTok.trim().equals("*")) {
                isSafe = true;
                break;
            }
            if (thisTok.startsWith(".")) {
                String ext = thisTok.substring(1, thisTok.length()).toLowerCase();
                isSafe = lFilename.endsWith("." + ext);
            } else {
                try {
                    // isMimeType compares primary type and subtype and ignores the subtype when it
                    // is "*"; a failure leaves this token as a non-match.
                    isSafe = p.isMimeType(thisTok);
                } catch (javax.mail.MessagingException me) {
                    // no-op
                }
            }
            if (isSafe)
                break;
        }

        if (!isSafe) {
            String contentType;
            try {
                contentType = p.getContentType();
                // IMAP content types have their parameters removed before logging, leaving e.g.
                // "application/zip" without name or charset.
                if (p instanceof IMAPMessage || p instanceof IMAPBodyPart) {
                    ContentType cType = new ContentType(contentType);
                    cType.setParameterList(null);
                    contentType = cType.toString();
                }
                // A rejection is logged as an error rather than thrown, so processing continues
                // with the next part.
                CFLogs.SERVER_LOG.error(new InvalidAttachmentTypeException(contentType, accept));
            } catch (javax.mail.MessagingException me) {
                CFLogs.SERVER_LOG.error(new InvalidAttachmentTypeException("", accept));
            }
        }

        return isSafe;
    }


    /**
     * Writes an attached message to a file under the given path.
     */
    private String writeMessageToFile(Part p, String filename, String path, boolean unique, String accept, String[] accepted) throws IOException, MessagingException {
        // For message/rfc822 parts JavaMail returns the embedded message as a MimeMessage; any
        // other content type makes this return an empty string.
        Object msg = p.getContent();

        if (msg != null && msg instanceof MimeMessage) {

            MimeMessage mimeMessage = (MimeMessage) msg;
            File f;
            if (filename == null) {
                // Unnamed embedded messages get a generated ".eml" name with uniqueness forced,
                // following the same pattern as unnamed attachments.
                filename = "ATT" + System.currentTimeMillis() + ".eml";
                f = Utils.getFullName(path, filename, true);
            } else {
                f = Utils.getFullName(path, filename, unique);
            }

            if (!Utils.isWithinBase(f, path)) {
                CFLogs.SERVER_LOG.warn("Blocked attachment write, target outside configured directory [" + path + "]");
                return "";
            }
            SandboxFileGuard.check("write", f.getAbsolutePath(), callerContext);

            OutputStream fos = null;
            try {
                // The stream is opened only after every check passes, so a rejected part creates
                // no file.
                if (allowAttachment(p, filename, f.getCanonicalPath(), accept, accepted)) {
                    fos = VFSFileFactory.getOutputStream(f.getAbsolutePath());
                    mimeMessage.writeTo(fos);
                    return attachment_separator + f.getCanonicalPath();
                }

            } catch (Exception e) {
                // Write failures are printed and the method returns an empty string instead of
                // throwing; the finally block closes the stream in both cases.
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null)
                        fos.close();
                } catch (IOException e) {
                }
            }

        }
        return "";
    }


    /**
     * Get the file name associated with this mail part.  Try to decode this name
     * if charset is not us-ascii.
     *
     * @param p
     * @return name
     * @throws Exception
     */

    private String getFilename(Part p) throws Exception {
        // Gets the raw name, supplies a default for unnamed images, then decodes encoded words in
        // it; the result may be null for unnamed non-image parts.
        String filename = _getFileName(p);

        if (p.isMimeType("image/*") && filename == null) {
            // Drops the leading "image/" to use the subtype as extension, e.g. "image/png" gives
            // "Embedded Image.png".
            String imgFormat = p.getContentType().substring(6);
            filename = embedded_image_filename + "." + imgFormat;
        }
        if (filename != null) {
            // now decode this file name based on the charset on the part.
            try {
                ContentType cType = new ContentType(p.getContentType());
                // get the charset before file name is decoded
                String charset = cType.getParameter("charset");
                String save_filename = new String(filename);
                int len = save_filename.length();
                filename = javax.mail.internet.MimeUtility.decodeText(filename);
                // An empty result from a non-empty raw name is handled by rebuilding the string
                // from the raw name's bytes in the part's charset, or in UTF-8 when no charset is
                // given.
                if (len > 0 && filename.equals("")) { 
                    // decode text failed to decode the filename
                	if( charset != null && charset.length() > 0) {
                		filename = new String(save_filename.getBytes(charset));	
                	}                	
                	else {
                		// nothing we can do but do default action
                		filename = new String(save_filename.getBytes("UTF8"));
                	}                		
                }
            } catch (java.io.UnsupportedEncodingException e) {
                // be brute, simply try with UTF8, if this also fails...nothing else to try
                try {
                    // Also handles an unknown charset from the step above by rebuilding from UTF-8
                    // bytes; if that fails too, the name is kept as it was.
                    filename = new String(filename.getBytes("UTF8"));
                } catch (Exception e2) {
                    // forget about setting encoding.
                }
            } catch (ParseException pe) {
                // no op, just continue with this file name w/o a decode
            } catch (Exception e) {
                // keep the undecoded file name
            }
        }
        return filename;
    }

    /**
     * Only attachment dispositions are scanned; an inline part or a header without any "filename*"
     * parameter falls back to part.getFileName().
     */
    private static String getFileNameFromHeaderContentDisposition(Part part) throws MessagingException {
        // Reads the file name from the raw Content-Disposition header, joining
        // RFC 2231 continuations, and falls back to Part.getFileName()
        try {
            String fileName = "";
            String disposition = part.getDisposition();

            if (disposition != null && disposition.equalsIgnoreCase(Part.ATTACHMENT)) {
                String rawFileName = null;
                String[] headers = part.getHeader("Content-Disposition");
                if (headers != null && headers.length > 0) {
                    rawFileName = headers[0];
                }

                if (rawFileName != null && rawFileName.toLowerCase().startsWith("attachment")) {

                    String[] rawFileNameParts = rawFileName.split(";");

                    // Matches only the starred RFC 2231 forms ("filename*=", "filename*0*=",
                    // "filename*1=" and so on); a plain filename= parameter does not match and
                    // goes through the fallback.
                    Pattern pattern = Pattern.compile("filename\\*\\d*\\*?=\"?([^\"]+)\"?");

                    for(String fileNamePart: rawFileNameParts) {
                        Matcher matcher = pattern.matcher(fileNamePart);

                        // Segments are appended in header order, e.g. "filename*0*=UTF-8''report;
                        // filename*1*=.pdf" builds "UTF-8''report.pdf".
                        while (matcher.find()) {
                            if (matcher.group(1) != null) {
                                fileName += matcher.group(1);
                            }
                        }
                    }
                }
            }

            if (fileName.isEmpty()) {
                return part.getFileName();
            } else {
                // Splits into charset, language and value; for "UTF-8''report.pdf" this gives
                // "UTF-8", "" and "report.pdf", and the value is percent-decoded in that charset.
                String[] fileNameParts = fileName.split("'", 3);
                try {
                    if (Charset.isSupported(fileNameParts[0])) {
                        return URLDecoder.decode(fileNameParts[2], fileNameParts[0]);
                    } else {
                        // When the first segment is not a supported charset, the whole joined
                        // string is percent-decoded in the JavaMail default charset.
                        return URLDecoder.decode(fileName, MimeUtility.mimeCharset(MimeUtility.getDefaultJavaCharset()));
                    }
                } catch (IllegalCharsetNameException ex) {
                    return URLDecoder.decode(fileName, MimeUtility.mimeCharset(MimeUtility.getDefaultJavaCharset()));
                }
            }

        } catch (MessagingException | UnsupportedEncodingException e) {
            // On a read or decode failure this fixed text is returned in place of a name, and
            // callers handle it like any other file name.
            return "Could not retrieve fileName OR decoding of filename failed";
        }
    }

    /**
     * Extract the filename of a Part.
     */
    private static String _getFileName(Part part) throws javax.mail.MessagingException {

        // Non-IMAP parts go through the raw-header route above; IMAP parts read the filename and
        // name parameters directly.
        if(!(part instanceof IMAPMessage) && !(part instanceof IMAPBodyPart)) {
            return getFileNameFromHeaderContentDisposition(part);
        }

        String filename = null;
        String header = null;

        // Content-Disposition (RFC 1806), which should be the right place
        String[] dispos = part.getHeader("Content-Disposition");
        // Only the first Content-Disposition header is used; a value that cannot be parsed throws
        // to getFilename's caller, where it counts as no name.
        if (dispos != null && dispos.length > 0) header = dispos[0];
        if (header != null) {
            ContentDisposition cd = new ContentDisposition(header);
            filename = cd.getParameter("filename");
        }

        // fall back to the "name" parameter of the Content-Type header
        if (filename == null) {
            String[] ctypes = part.getHeader("Content-Type");
            if (ctypes != null && ctypes.length > 0) {
                header = ctypes[0];

                // clean the raw header value before parsing it
                if (part instanceof MimePart) {
                    // The header is cleaned by JavaMail's MimeUtil before ContentType parses it; a
                    // parse failure leaves the name null.
                    header = MimeUtil.cleanContentType((MimePart) part, header);
                }

                if (header != null) {
                    try {
                        ContentType ct = new ContentType(header);
                        filename = ct.getParameter("name");
                    } catch (ParseException ex) {
                        // leave the file name unset
                    }
                }
            }
        }

        return filename;
    }


    /**
     * Thrown when the accept list for saving attachments cannot be parsed.
     */
    public static class InvalidValException extends ApplicationException {
        /**
         * Thrown from parseAccept inside populate, so an unusable accept list stops the whole call
         * before any message is read.
         */
        private static final long serialVersionUID = 1L;

        InvalidValException() {
            super();
        }
    }

    /**
     * Carries the rejected content type and the accept string; isSafe logs it rather than throwing
     * it.
     */
    public static class InvalidAttachmentTypeException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        private String accept;

        private String mimeType;

        /**
         * This form leaves accept null until setAccept is called.
         */
        public InvalidAttachmentTypeException(String mimeType) {
            super();
            this.mimeType = mimeType;
        }

        public InvalidAttachmentTypeException(String mimeType, String accept) {
            super();
            this.accept = accept;
            this.mimeType = mimeType;
        }

        public void setAccept(String accept) {
            this.accept = accept;
        }

        public String getAccept() {
            return accept;
        }

        public String getMimeType() {
            return mimeType;
        }
    }

}
