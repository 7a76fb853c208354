/*
 * Connects the search tags to a Solr server through SolrJ: it builds server URLs, keeps one cached
 * SolrClient per URL, administers cores, turns files, query rows or body text into
 * SolrInputDocuments and sends them in batches, and runs searches whose responses become maps of
 * upper-case columns. The indexing methods collect documents in a list and add each document's
 * content byte count to a running total. They call commitToServer when that total reaches the
 * configured buffer size, and once more for what is left at the end. The UpdateRequests built
 * here, the HTTP probes and the client's HTTP transport all add basic-auth credentials when the
 * Solr service reports a non-blank username and password; the password is decrypted with the
 * static seed set through setSeed. Tika parsing uses one shared parser, built lazily from
 * tika-config.xml in the runtime lib directory.
 */
package coldfusion.tagext.search;

import coldfusion.log.CFLogs;
import coldfusion.lucene.SolrServiceImpl;
import coldfusion.osgi.services.PDFService;
import coldfusion.runtime.CFDateTimeParser;
import coldfusion.runtime.Cast;
import coldfusion.runtime.QueryVector;
import coldfusion.runtime.SearchEngineException;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SolrService;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.net.HttpTag;
import coldfusion.util.MimeTypeUtils;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;
import coldfusion.util.URLDecoder;
import coldfusion.util.URLEncoder;
import coldfusion.vfs.VFSFileFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClients;
import org.apache.lucene.document.DateTools;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.CoreAdminResponse;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SpellCheckResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Office;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class SolrUtils {

	private static final String ASC = "asc";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	/**
	 * Stored fields left out of search result rows by isFieldRequired; the set below is what is
	 * actually consulted, and it is checked against lower-cased, trimmed field names.
	 */
	private static final String[] fieldsNotRequired = {"spell", "modified", "mime", "contents", "uid" };
	private static final Set<String> fieldsNotReqSet = new HashSet<String>(Arrays.asList(fieldsNotRequired));	
	private static final String SCORE = "score";
	private static final String KEY = "key";
	private static final String MODIFIED = "modified";
	public static final String FIELDBOOST = "fieldboost";
	public static final String DOCBOOST = "docboost";
	private static final String UID = "uid";
	private static final String TITLE = "title";
	private static final String SUMMARY = "summary";
	private static final String AUTHOR = "author";
	private static final String URL = "url";
	private static final String SIZE = "size";
	private static final String MIME = "mime";
	private static final String CATEGORY = "category";
	private static final String CATEGORYTREE = "categorytree";
	/**
	 * Suffix that marks custom date fields: blank values for such keys are skipped when a document
	 * is built, and non-empty values read from query rows go through formatDate.
	 */
	private static final String DATEEXTENSION = "_dt";
	/**
	 * Capitalised on purpose: getMetadata stores Tika keywords and subject under these exact keys,
	 * and the common block in the file-based getSolrDocument reads them back as "Keywords" and
	 * "Subject".
	 */
	private static final String KEYWORDS = "Keywords";
	private static final String SUBJECT = "Subject";
	/**
	 * Keys of the Struct that every addDocument overload returns: ERRORS maps a failed item to its
	 * exception text, and DOCCOUNT is the number of documents handed to commitToServer.
	 */
	public static final String ERRORS = "ERRORS";
	public static final String DOCCOUNT = "doccount";

	/**
	 * Decryption seed passed to PasswordUtils.decryptPassword for the stored Solr password; it
	 * stays null until setSeed is called.
	 */
	private static String seed;

	/**
	 * Shared Tika AutoDetectParser, built on the first getMetadata call while holding the class
	 * lock; getMimeType does not use it and builds its own Tika instance.
	 */
	private static Parser parser;
	private static Path tikaConfigPath;

	/**
	 * Resolves the config path once and caches it; the second null check inside the lock stops two
	 * threads that both saw null from each resolving and assigning it.
	 */
	private static Path getTikaConfigPath() {
		if (tikaConfigPath == null) {
			synchronized (SolrUtils.class) {
				if (tikaConfigPath == null) {
					tikaConfigPath = Paths.get(ServiceFactory.getRuntimeService().getLibDir(), "tika-config.xml");
				}
			}
		}
		return tikaConfigPath;
	}
	
	/**
	 * The service reports the buffer in megabytes and this converts it to bytes, e.g. 40 gives 40
	 * * 1024 * 1024 = 41,943,040. Callers compare it with the summed byte length of document
	 * contents.
	 */
	private static long getSolrBufferSizeInBytes(){
		SolrService service = ServiceFactory.getSolrService();
		return service.getSolrBufferSize()*1024*1024;
	}

	/**
	 * The https flag is read from the globally registered Solr service, while host, port and
	 * webapp come from the argument passed in.
	 */
	public static String getSolrURL(SolrService solrService){
		SolrService service =  ServiceFactory.getSolrService();
		boolean isHttpsRequired = Boolean.valueOf(service.getHttpsenabled()); 
		return _getSolrUrl(solrService, isHttpsRequired);
	}
	
	public static String getHttpsSolrURL(SolrService solrService){
		return _getSolrUrl(solrService, true);
	}

	private static String _getSolrUrl(SolrService solrService, boolean isHttps) {
		String host = solrService.getSolrHost();
		int port = solrService.getSolrPort();
		if (isHttps) {
			port = solrService.getSolrhttpsport(); 
			if(0 == port){
				port = 8443;
			}
		} 
		String webapp = solrService.getSolrWebapp();
		return new StringBuilder( isHttps? "https": "http").append("://").append(host).append(":").append(port).append("/").append(webapp).toString();
	}
		
	/**
	 * A core admin STATUS request with a null core name reports every core, so the result is the
	 * name of each core in the order Solr returns them.
	 */
	public static ArrayList<String> getCoreNames(String url) throws SolrServerException, IOException {
		SolrClient client = getSolrClient(url);
		ArrayList<String> cores = new ArrayList<String>();
		CoreAdminResponse res = CoreAdminRequest.Create.getStatus(null,client);
		NamedList<NamedList<Object>> list = res.getCoreStatus();
		for (Iterator<Map.Entry<String,NamedList<Object>>> iter = list.iterator(); iter.hasNext();) {
			Map.Entry<String,NamedList<Object>> entry = iter.next();
			String key = entry.getKey();
			cores.add(key);
		}
		return cores;
	}
	public static void restartSolrCore(String core, String url) throws IOException, SolrServerException {
		SolrClient client = getSolrClient(url);
		// Core names arrive URL-encoded, the form fixURL produces, and are decoded before the
		// reload request.
		core = URLDecoder.decode(core);
		CoreAdminRequest.reloadCore(core,client);
	}

	/**
	 * cores is a comma-separated list of URL-encoded names. Each name gets its own STATUS request,
	 * and the index numDocs of each returned entry is added to the total; e.g. "a,b" with 10 and 5
	 * documents gives 15.
	 */
	public static int getSolrDocCount(String url,String cores) throws SolrServerException, IOException {
		SolrClient client = getSolrClient(url);
		int doccount = 0;
		for (String core: cores.split(",")) {
			core=URLDecoder.decode(core);
			CoreAdminResponse res = CoreAdminRequest.Create.getStatus(core,client);
			NamedList<NamedList<Object>> list = res.getCoreStatus();
			for (Iterator<Map.Entry<String,NamedList<Object>>> iter = list.iterator(); iter.hasNext();) {
				Map.Entry<String,NamedList<Object>> entry = iter.next();
				NamedList<Object> value = entry.getValue();
				SimpleOrderedMap<Object> indexInfo = (SimpleOrderedMap<Object>)value.get("index");
				doccount+=(Integer)indexInfo.get("numDocs");
			}
		}
		return doccount;
	}
	
	/**
	 * Returns the named core's instanceDir only when the HEAD probe on url succeeds and that
	 * directory exists on the local file system; otherwise it returns "". getVal(0) takes the
	 * first status entry, the one for the core that was asked about.
	 */
	public static String getCollectionPath(String collection, String url) throws IOException, SolrServerException {
		SolrClient client = getSolrClient(url);
		String path = "";
		if (SolrUtils.isSolrRunning(url)) {
			CoreAdminResponse res = CoreAdminRequest.Create.getStatus(collection, client);
			NamedList<NamedList<Object>> list = res.getCoreStatus();
			NamedList<Object> objectNamedList = list.getVal(0);
			String dir = (String) objectNamedList.get("instanceDir");
			if (new File(dir).exists()) {
				path = dir;
			}
		}
		return path;
	}
	
	/**
	 * Builds one map per core with its name, index directory, lastModified text ("" when Solr
	 * reports none), numDocs and index size in kilobytes. When the HEAD probe fails the list comes
	 * back empty without any status request.
	 */
	public static ArrayList<HashMap<String,String>> list(String url) throws SolrServerException, IOException {
		SolrClient client = getSolrClient(url);
		ArrayList<HashMap<String,String>> cores = new ArrayList<HashMap<String,String>>();
		if (SolrUtils.isSolrRunning(url)) {
			CoreAdminResponse res = CoreAdminRequest.Create.getStatus(null, client);
			NamedList<NamedList<Object>> list = res.getCoreStatus();
			for (Iterator<Map.Entry<String, NamedList<Object>>> iter = list.iterator(); iter.hasNext();) {
				Map.Entry<String, NamedList<Object>> entry = iter.next();
				String key = entry.getKey();
				NamedList<Object> value = entry.getValue();
				SimpleOrderedMap<Object> indexInfo = (SimpleOrderedMap<Object>) value.get("index");
				// The index directory is the reported dataDir followed directly by "index", with
				// no separator added here.
				String directory = value.get("dataDir").toString() + "index";
				String lastModified = "";
				Object modifiedValue = indexInfo.get("lastModified");
				if(modifiedValue != null) {
					lastModified = modifiedValue.toString();
				}
				String doccount =  Integer.toString((Integer) indexInfo.get("numDocs"));
				HashMap<String, String> map;
				map = new HashMap<String, String>();
				map.put("name", key);
				map.put("path", directory);
				map.put("modified", lastModified);
				map.put("doccount", doccount);
				final File file = new File(directory);
				// Sizes are summed in bytes and integer-divided by 1024, e.g. 5000 bytes gives
				// "4". Under a security manager the directory walk runs inside doPrivileged, so
				// this class's permissions decide file access rather than the caller's.
				map.put("size", Long.toString(System.getSecurityManager() == null ? Utils.getDirectorySize(file) / 1024 : (AccessController.doPrivileged(new PrivilegedAction<Long>() {
					@Override
					public Long run() {
						return Utils.getDirectorySize(file);
					}
				}))/1024));
				cores.add(map);
			}
		}
		return cores;
	}
	
	/**
	 * Any failure while constructing the HTML parser is wrapped in IndexProblemException, so
	 * callers only deal with that unchecked type.
	 */
	private static HTMLParser getHTMLParser(String file) {
		HTMLParser parser = null;
		try {
			parser = new HTMLParser(file);
		}
		catch(Exception e) {
			throw new IndexTag.IndexProblemException(e);
		}
		return parser;
	}

	/**
	 * Reads the RTF through Swing's RTFEditorKit into a styled document and returns its plain
	 * text. A BadLocationException gives "", and the stream is closed on every path, including
	 * when read throws an IOException.
	 */
	private static String extractRTFText(InputStream stream) throws IOException {
		try
		{
			RTFEditorKit rek = new RTFEditorKit();
			DefaultStyledDocument doc = new DefaultStyledDocument();
			rek.read(stream, doc, 0);
			return doc.getText(0, doc.getLength());
		}
		catch(BadLocationException e)
		{
			return "";
		}
		finally
		{
			stream.close();	
		}
	}

	private static String getHTMLTextContent(HTMLParser parser) {
		return parser.getText();
	}

	
	//makes the solr document
	private static long getSolrDocument(SolrInputDocument doc, String key,
			String body, String title, String url, String categoryData, String categoryTreeData, String languagesuffix,Map<String, String> customFieldsData, String fieldboost, String docboost) {
		// Builds a document from supplied body text rather than a file. MIME, Keywords and Subject
		// are all the literal "Query", modified is the current time in milliseconds, and uid
		// equals key. The boost map is parsed first, so a malformed fieldboost throws
		// InvalidFieldBoostException before any field is added.
		Map<String, Float> boostMap = getBoostMap(fieldboost);
		doc.addField(KEY, key);
		doc.addField(MODIFIED, Calendar.getInstance().getTimeInMillis());
		doc.addField(UID, key);
		doc.addField(TITLE, title);
		doc.addField(AUTHOR, "");
		
		// An empty url is stored as "/"; a null url is not handled here and throws.
		if(url.equalsIgnoreCase("")){
			url = "/";
		}
		doc.addField(URL, url);
				
		// SIZE is the character count of the body, while the return value is its byte count in the
		// default charset; for non-ASCII text the two differ, e.g. "é" counts 1 here and 2 bytes
		// in UTF-8.
		Long size = new Long(body.length());
		doc.addField(SIZE, size);
		String mimetype = "Query";
		doc.addField(MIME, mimetype);
		doc.addField(KEYWORDS, mimetype);
		doc.addField(SUBJECT, mimetype);
		
		if(null != customFieldsData) {	
			for (Map.Entry<String, String> customField : customFieldsData.entrySet()) {
				String k = customField.getKey().trim();
				// Keys and values are trimmed, and a null value stays null so the checks below can
				// act on it.
				String v = null == customField.getValue()? null: customField.getValue().trim();
			// Date custom fields (ending in _dt) with blank or null values are skipped.
			if(k.endsWith(DATEEXTENSION)  && (null == v || v.trim().equals(""))) {
					continue;
				}
			
				// A null value under a key ending in _s, in any case, becomes "", so string fields
				// get an empty value; null values for other non-date keys are added as null.
				if(null == v && k.toLowerCase().endsWith("_s")) {
					v = "";
				} 
				
				// Keys ending in _b are stored as the boolean that Cast._boolean gives for the
				// text, not as the text itself.
				if(k.endsWith("_b")){
					doc.addField(k, Cast._boolean(v));
				} else {
				   	doc.addField(k, v);
				}
		
			}
		}

		// A null or empty categoryData adds no category. Otherwise each comma-separated part
		// becomes its own category value without trimming, e.g. "a, b" adds "a" and " b".
		String[] catdatas = new String[0];
		if(categoryData!=null && !categoryData.equalsIgnoreCase("")){

			catdatas = categoryData.split(",");
		}
		for(String catdata:catdatas){

			doc.addField(CATEGORY,catdata);	
		}

		if(categoryTreeData!=null && !categoryTreeData.equalsIgnoreCase("")){

			doc.addField(CATEGORYTREE,categoryTreeData);
		}
		// The body goes into a language-specific contents field: an empty suffix uses contents_en,
		// and suffix "de" gives contents_de.
		if(languagesuffix.equalsIgnoreCase("")){
			doc.addField("contents_en", body );
		}
		else
		{

			doc.addField("contents_"+languagesuffix, body );
		}

		// The summary is the first 100 characters, or the whole body when it is shorter.
		int summarylength = Math.min(body.length(), 100);
		String summary = body.substring(0,summarylength); 
		doc.addField(SUMMARY, summary);
				
		
		return body.getBytes().length;
	}

	/**
	 * Parses comma-separated "field:boost" pairs. Only the boost is trimmed, so "title:2,
	 * summary:1.5" gives {title=2.0, " summary"=1.5}. A pair without a colon or with a non-numeric
	 * boost throws InvalidFieldBoostException naming that field, and so does an empty string,
	 * which splits into one empty pair. A null input returns null instead of an empty map.
	 */
	private static Map<String, Float> getBoostMap(String fieldboost) {
		Map<String, Float> boostMap = new HashMap<String, Float>();
		if(null == fieldboost) {
			return null;
		}
		
		String[] boostSplits = fieldboost.split(",");
		for (String fboost : boostSplits) {
			String[] innersplit = fboost.split(":");
			String field = innersplit[0];
			try
			{
				if (innersplit.length < 2){
					throw new InvalidFieldBoostException(field);
				} else {
					boostMap.put(field, Float.valueOf(innersplit[1].trim()));
				}
			} catch(NumberFormatException e) {
				throw new InvalidFieldBoostException(field);
			}
		}
		return boostMap;
	}

	
	/**
	 * Returns the mapped boost for key, or 1.0 when the map is null or has no entry for key.
	 */
	private static float getDocBoost(String key, Map<String, Float> boostMap) {
		float boost = 1.0f;
		if(null != boostMap){
			if( boostMap.containsKey(key)) { 
				boost = boostMap.get(key);
			}
		}
		return boost;
		
	}

	/**
	 * First deletes by id the hash-code string of the key's canonical path, which is how
	 * file-based documents compute their uid. When no file exists at that path, it also deletes by
	 * id the raw key. Neither delete is followed by a commit here.
	 */
	public static void deleteKey(SolrClient client,String key) throws SolrServerException, IOException {
		File fname = VFSFileFactory.getFileObject(key);
		String uid= String.valueOf( fname.getCanonicalPath().hashCode());
		client.deleteById(uid);
		if(!fname.exists()){
			client.deleteById(key);
		}
	}
	
	/**
	 * Deletes every document through the *:* query and commits in the same request, waiting for
	 * the flush and the new searcher (true, true).
	 */
	public static void purgeCollection(SolrClient client) throws SolrServerException, IOException {
		UpdateRequest req = new UpdateRequest();
		req.deleteByQuery( "*:*" );
        req.setAction( UpdateRequest.ACTION.COMMIT, true, true );
		applyAuthToRequest(req);
		req.process(client);
	}

		
	/**
	 * URL-encodes a name for use in a query string; restartSolrCore and getSolrDocCount decode
	 * such names back.
	 */
	public static String fixURL(String name){
		return URLEncoder.encode(name);
	}

	/**
	 * Optimizes the index and waits for the flush and the new searcher before returning.
	 */
	public static void optimizeCollection(SolrClient client) throws SolrServerException, IOException {
		UpdateRequest req = new UpdateRequest();
        req.setAction( UpdateRequest.ACTION.OPTIMIZE, true, true );
		applyAuthToRequest(req);
		req.process(client);
	}


	/**
	 * Parses the file with the shared parser and returns a map holding mime, title, author,
	 * Keywords, Subject and handler (the extracted text). All of these except mime are "" rather
	 * than null when Tika gives nothing. Archives also get "content" set to the text, and JPEGs
	 * get "model" from the image's Model metadata.
	 */
	public static Map<String, String> getMetadata(File fname)
	throws IOException, SAXException, TikaException
	{
		Map<String,String> metadataMap = new HashMap<String, String>();
		// If building the parser fails, the error is logged and rethrown and the field stays null,
		// so the next call tries again.
		if (parser == null) {
			synchronized (SolrUtils.class) {
				if (parser == null) {
					try {
						TikaConfig tikaConfig =  new TikaConfig(getTikaConfigPath());
						parser = new AutoDetectParser(tikaConfig);
					} catch (Exception e) {
						CFLogs.SERVER_LOG.error( "TikaConfig: Failed to initialize TikaConfig", e);
						throw e;
					}				
				}
			}
		}
		// A write limit of -1 turns off BodyContentHandler's character limit, so all extracted
		// text is kept however long it is.
		ContentHandler handler = new BodyContentHandler(-1);

		Metadata metadata = new Metadata();
		ParseContext context = new ParseContext();
		// Putting the parser into the ParseContext lets Tika parse embedded documents, such as
		// entries inside an archive, with the same parser.
		context.set(Parser.class, parser);		
		InputStream stream = VFSFileFactory.getInputStream(fname);

		stream = new BufferedInputStream(stream);
		try {
			parser.parse(stream, handler, metadata, context);
		} finally {
			stream.close();
		}
		// mime can be null when Tika sets no Content-Type; the archive and JPEG checks below still
		// work because they call equalsIgnoreCase on the literal.
		String mime = metadata.get("Content-Type");
		metadataMap.put("mime", mime);
		metadataMap.put("title", (metadata.get(TikaCoreProperties.TITLE)!=null ? metadata.get(TikaCoreProperties.TITLE) : ""));
		metadataMap.put("author", (metadata.get(TikaCoreProperties.CREATOR)!=null ? metadata.get(TikaCoreProperties.CREATOR) :""));
		metadataMap.put(KEYWORDS,(metadata.get(Office.KEYWORDS)!=null ? metadata.get(Office.KEYWORDS) :""));
		metadataMap.put(SUBJECT,(metadata.get(TikaCoreProperties.SUBJECT)!=null ? metadata.get(TikaCoreProperties.SUBJECT) :""));

		String content = handler.toString();
		metadataMap.put("handler", content != null ? content : "");


		// For zip, bzip, gzip and tar files the text is also stored under "content", the key
		// getSolrDocument reads for archives.
		if("application/zip".equalsIgnoreCase(mime) || "application/x-bzip".equalsIgnoreCase(mime)
				|| "application/x-gzip".equalsIgnoreCase(mime) || "application/x-tar".equalsIgnoreCase(mime) ) {
			metadataMap.put("content", handler.toString());
		}
		if("image/jpeg".equalsIgnoreCase(mime)) {
			metadataMap.put("model", (metadata.get("Model")!=null ? metadata.get("Model") :""));
			
		}

		return metadataMap;
	}

		
	/**
	 * The unload runs on a new thread and this method returns at once without waiting. A failure
	 * is thrown as UnableToDeleteCoreException on that thread, not in the caller.
	 */
	public static void deleteCore(final SolrClient client, final String corename) {
		new Thread() {
			public void run() {
				try
				{
					CoreAdminRequest.Create.unloadCore(corename,client);
				}
				catch (IOException e) {
					throw new UnableToDeleteCoreException(corename,e);
				} catch (SolrServerException e) {
					throw new UnableToDeleteCoreException(corename,e);
				} 
			}
		}.start();
	}

	/**
	 * Builds a new TikaConfig and Tika on every call and detects the type from the file. Any
	 * failure, including a missing config file, returns "".
	 */
	private static String getMimeType(File fname) throws IOException {
		try
		{
			TikaConfig tikaConfig =  new TikaConfig(getTikaConfigPath());
			Tika tika = new Tika(tikaConfig);
			return tika.detect(fname);
		}
		catch(Exception e) {
			return "";
		}
	}


	//makes the solr document
	private static long getSolrDocument(SolrInputDocument doc, File fname,
			String url, String title, String key, String categoryData, String categoryTreeData, String languagesuffix,Map<String, String> customFieldsData, String fieldboost, String docboost) throws IOException, SAXException, TikaException {
		// The caller's title is kept so it can be used when extraction gives an empty title; the
		// file name is the last fallback.
		String saveTitle = title;
		String mimetype="";
		String author="";
		String contents = "";
		String keywords ="";
		String subject="";
		// The lower-cased name is used only for the extension tests; the original-case name is
		// restored further down before it is used as title, key or URL.
		String name = fname.getName().toLowerCase();
		String summary = "";
		boolean htmlparsed = false; //was file parsed using the HTMLParser? if yes, get the summary as well else calculate it

		// Filled by the MSDocument readers or by getMetadata. The HTML, PDF and RTF branches leave
		// it empty and set the locals directly.
		Map<String, String> metadata = new HashMap<String, String>();

		// html, xml, cfm, cfc and htm files go through the HTMLParser, which also gives title and summary
		if(isHTMLParserReq(name)) {

			htmlparsed=true;
			// getHTMLParser turns parser construction failures into IndexProblemException, which
			// the addDocument callers catch as a per-file error.
			HTMLParser parser = getHTMLParser(fname.getAbsolutePath());

			contents = getHTMLTextContent(parser);
			try{
				title = parser.getTitle();
				summary = parser.getSummary();
			} catch(Exception e) {
				//It is ok not to get a title and summary for this file
			}
			// For HTML-family files the MIME type is guessed from the file name alone.
			mimetype = MimeTypeUtils.guessMimeType(fname.getName());
		}
		else if(name.endsWith(".pdf")) {
			// With no PDF service registered, every local keeps its initial "" and the file is
			// indexed with empty text and the fallback title.
			PDFService pdfService = ServiceFactory.getPDFService();
			if(pdfService != null) {
				// Title, Author, Subject and Keywords come from the PDF info struct, and the body
				// text is extracted as a UTF-8 string.
				Struct info = pdfService.getInfo(fname.getCanonicalPath(),"",false);
				title = (String)info.get("Title");
				author = (String)info.get("Author");
				subject = (String)info.get("Subject");
				keywords = (String)info.get("Keywords");
				contents = (String)pdfService.extractText(fname.getCanonicalPath(),"",null,"STRING",false,true,true,"UTF-8");
				mimetype = "application/pdf";
			}
		}
		else if(name.endsWith(".doc")){
			// The MSDocument readers return maps that the common block below reads under the keys
			// content, title, author, mime, Subject and Keywords.
			metadata = MSDocument.readDoc(fname);
		}
		else if(name.endsWith(".docx")) {
			metadata = MSDocument.readDocx(fname);
		}	  
		else if(name.endsWith(".xls")) {
			metadata = MSDocument.readXLS(fname);
		}
		else if(name.endsWith(".xlsx")) {
			metadata = MSDocument.readXLSX(fname);
		}
		else if(name.endsWith(".ppt")) {
			metadata = MSDocument.readPPT(fname);
		}
		else if(name.endsWith(".pptx")) {
			metadata = MSDocument.readPPTX(fname);
		} 
		else if(name.endsWith(".rtf")) {
			// Only the text is set for RTF files; the MIME type is filled in later by getMimeType
			// because it is still empty.
			contents= extractRTFText(new FileInputStream(fname));
		}
		else  {
			//all other file types it is assumed Tika handles
			metadata = getMetadata(fname);
			// The "handler" entry holds all extracted text; for archives it is replaced by the
			// "content" entry.
			mimetype = metadata.get("mime");
			contents = metadata.get("handler");
			if("application/zip".equalsIgnoreCase(mimetype) || "application/x-bzip".equalsIgnoreCase(mimetype)
					|| "application/x-gzip".equalsIgnoreCase(mimetype) || "application/x-tar".equalsIgnoreCase(mimetype) ) {
				contents = metadata.get("content");
			}
			if("image/jpeg".equalsIgnoreCase(mimetype)) {
				// For JPEGs the camera model is appended after a space, or stands alone when there
				// is no text; e.g. text "sunset" and model "X100" give "sunset X100".
				contents = contents.equalsIgnoreCase("")?contents:contents + " ";
				contents = contents + metadata.get("model");
			}
			// Writing contents back under "content" lets the common block below read the Tika
			// result the same way it reads the MSDocument results.
			metadata.put("content",contents);
			
		}

		// For every branch except HTML, RTF and PDF, all six values are taken from the metadata
		// map, replacing the locals.
		if(!isHTMLParserReq(name) && !name.endsWith(".rtf") && !name.endsWith(".pdf")) {
			contents = metadata.get("content");
			title = metadata.get("title");
			author = metadata.get("author");
			mimetype = metadata.get("mime");
			subject = metadata.get("Subject");
			keywords = metadata.get("Keywords");
		}
		// The original-case file name is used from here on for the title fallback, the default
		// key, the default URL and the exception.
		name = fname.getName();
		// A null text, e.g. from a reader map with no content entry, fails with
		// InvalidFileException, which the addDocument callers log or record as a per-file error.
		if(null == contents ) {
			throw new InvalidFileException(name);
		}
		// Files not handled by the HTML parser get the first 300 characters as summary: a
		// 1000-character text gives characters 0 to 299, and a 50-character text gives all 50.
		if(!htmlparsed) {
			int summarylength = Math.min(contents.length(), 300);
			summary = contents.substring(0,summarylength);
		}
		// The title is chosen in this order: the extracted title, then the caller's title, then
		// the file name.
		if(title.equalsIgnoreCase("")){
			if(saveTitle != null && !saveTitle.equalsIgnoreCase("")){
				title=saveTitle;
			}
			else {
				title = name;
			}
		}

		// An empty key defaults to the file name.
		if(key.equalsIgnoreCase("")){
			key = name;
		}
		
		// The boost map is parsed only after text extraction, so a malformed fieldboost throws
		// InvalidFieldBoostException at this point.
		Map<String, Float> boostMap = getBoostMap(fieldboost);
		
		doc.addField(KEY,key);
		// modified is stored as a Lucene DateTools string at minute resolution, which is in GMT
		// and has the form yyyyMMddHHmm.
		doc.addField(MODIFIED, DateTools.timeToString( fname.lastModified(), DateTools.Resolution.MINUTE));
		// uid is the hash code of the canonical path as a string, so the same path always gives
		// the same uid whatever key is passed; deleteKey recomputes it the same way.
		String uid= String.valueOf(fname.getCanonicalPath().hashCode());
		doc.addField(UID,uid);
		doc.addField(TITLE,title);
		doc.addField(SUMMARY, summary.trim());
		doc.addField(SUBJECT, subject.trim());
		doc.addField(KEYWORDS,keywords);

		// An empty url becomes "/" followed by the file name, e.g. "/report.pdf".
		if(url.equalsIgnoreCase("")){
			url = "/" + name;
		}
		doc.addField(AUTHOR,author);
		doc.addField(URL,url);

		// SIZE is the file's length on disk, unlike the extracted text's byte count that this
		// method returns.
		Long size = fname.length();
		doc.addField(SIZE, size);
		// Tika detection runs only when no branch produced a MIME type.
		if(null == mimetype || mimetype.equalsIgnoreCase("")) {
			mimetype = getMimeType(fname);
		}
		doc.addField(MIME, mimetype);

		// categoryData is split without an emptiness check, so an empty string adds one empty
		// category value because "".split(",") gives one empty string.
		String[] catdatas = categoryData.split(",");
		for(String catdata:catdatas){

			doc.addField(CATEGORY,catdata);	
		}
		if(!categoryTreeData.equalsIgnoreCase("")){
			doc.addField(CATEGORYTREE,categoryTreeData);
		}

		if(languagesuffix.equalsIgnoreCase("")){
			doc.addField("contents_en", contents );
		}
		else
		{
			doc.addField("contents_"+languagesuffix, contents);
		}
		// Custom fields are added last, after all the standard fields.
		addCustomFields(doc, customFieldsData, boostMap);
				
		// Returns the byte count of the extracted text in the default charset, which callers add
		// to their buffer total.
		return contents.getBytes().length;
	}


	/**
	 * Each key and value is trimmed. A _dt key with a blank value is skipped, a _b key gets
	 * Cast._boolean of its value, and any other key is added as text; boostMap is accepted but not
	 * read.
	 */
	private static void addCustomFields(SolrInputDocument doc,
			Map<String, String> customFieldsData, Map<String, Float> boostMap) {
		if(null != customFieldsData) {	
			for (Map.Entry<String, String> customField : customFieldsData.entrySet()) {
				String k = customField.getKey().trim();
				String v = customField.getValue().trim();
				if(k.endsWith(DATEEXTENSION) && v.trim().equals("")) {
					continue;
				}
				else if(k.endsWith("_b")){
					doc.addField(k, Cast._boolean(v));
				} else {
				   	doc.addField(k, v);
				}
			}
		}
		
	}


	/**
	 * Extensions sent to the HTML parser; callers pass the lower-cased name, so ".HTM" also
	 * matches.
	 */
	private static boolean isHTMLParserReq(String name) {
		return name.endsWith(".xml") || name.endsWith(".html") || name.endsWith(".cfm") || name.endsWith(".htm") || name.endsWith(".cfc");
	}
	//Adds all the docs in the arraylist to the solr server
	public static Struct addDocument(SolrClient client,ArrayList<HashMap> files, boolean autocommit, boolean throwonerror) {
		// Each map supplies title, url, body, key, fieldboost, docboost, category, categorytree,
		// suffix and customFieldsData; a null suffix is treated as English below.
		ArrayList<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
		int doccount = 0;
		Long size = 0l;
		Struct struct = new Struct();
		Struct errorstruct = new Struct();
		for(HashMap fields: files){
			SolrInputDocument doc;
			String title = (String) fields.get("title");
			String url = (String) fields.get("url");
			String body = (String) fields.get("body");
			String key = (String) fields.get(KEY);
			String fieldboost= (String) fields.get(FIELDBOOST);
			String docboost = (String) fields.get(DOCBOOST);
			String categoryData = (String) fields.get("category");
			String categoryTreeData = (String) fields.get(CATEGORYTREE);
			String languagesuffix = (String) fields.get("suffix");
			Map<String, String> customFieldsData = (Map<String, String>) fields.get("customFieldsData");
			
			if(languagesuffix == null){
				languagesuffix="";
			}
			try {
				doc = new SolrInputDocument();
				long docSize = getSolrDocument(doc, key, body, title, url, categoryData, categoryTreeData, languagesuffix,customFieldsData,fieldboost, docboost);
				size+=docSize;
			} catch(InvalidFieldBoostException e) {
				errorstruct.put(key,e.toString());
				throw e;
			} catch(Exception e) {
				errorstruct.put(key,e.toString());
				if(throwonerror){
					throw new IndexingFailedException(key, e);
				}
				doc = null;
			} 
			// The check runs before the current document is appended, so that document goes into
			// the next batch. With a 1 MB buffer and three 400 KB bodies, the third raises the
			// total to 1.2 MB and only the first two are sent. Without autocommit, nothing is sent
			// until the end.
			if(autocommit && size >= getSolrBufferSizeInBytes()) {  //commit once the buffer size is reached
				commitToServer(docs, client, autocommit);
				doccount+=docs.size();
				docs.clear();
				size = 0l;
			}
			if(doc != null) {
				docs.add(doc);
			}
		}

		// Sends whatever is left; doccount counts documents submitted, and failed items are not
		// included.
		if(docs.size() != 0){
			commitToServer(docs, client, autocommit);
			doccount += docs.size();
		}
		struct.put(DOCCOUNT, doccount);
		struct.put(ERRORS,errorstruct);
		return struct;
	}
	/**
	 * ExtensionMatcher fills the list with files in dir whose extension matches, descending into
	 * subdirectories when recurse is true.
	 */
	private static ArrayList getFiles(File dir,String extensions,boolean recurse) {
		ExtensionMatcher matcher = new ExtensionMatcher(extensions);
		ArrayList fileList = new ArrayList();
		matcher.getFiles(fileList,dir,recurse);
		return fileList;
	}
	/**
	 * With a non-empty prefix, returns prefix and relative path joined by one separator, using
	 * backslashes throughout when the prefix contains one and forward slashes otherwise. E.g.
	 * prefix "C:\docs" and "a/b.txt" gives "C:\docs/a/b.txt", which is then turned into
	 * "C:\docs\a\b.txt". Without a prefix the filename is returned unchanged.
	 */
	private static String processPrefix(String relativePath,String filename, String prefix){
		if(prefix!=null && prefix.length() > 0){
			if(prefix.endsWith("\\") || prefix.endsWith("/"))
				filename = prefix+relativePath;
			else
				filename = prefix + '/' + relativePath;
			if(prefix.indexOf('\\') != -1)
				filename = filename.replace('/','\\');
			else
				filename = filename.replace('\\','/');
		}
		return filename;
	}

	/**
	 * Indexes the files under the directory named by each query row's key column. Each matching
	 * file becomes a document whose key is its prefixed path, whose url is the row's url plus the
	 * relative path, and whose category tree is extended by the relative directory. A key that is
	 * not a directory throws KeyIsNotDirectoryException and ends the whole call, even after
	 * earlier rows were indexed.
	 */
	public static Struct addDocument(SolrClient client,QueryTable queryTable, 
			String key, String title, String urlpath, String category, String categoryTree, 
			String extensions,String prefix, boolean recurse, String languagesuffix, Map<String, String> customFields, String fieldboost, String docboost, boolean autocommit) {
		QueryVector queryVector = new QueryVector(queryTable);
		int rowCount = queryTable.getRowCount();
		int keyIndex = IndexTag.findKey(queryTable, key);
		ArrayList<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
		ArrayList fileList = new ArrayList();
		int doccount = 0;
		Long size = 0l;
		Struct struct = new Struct();
		Struct errorstruct = new Struct();
		if(languagesuffix == null){
			languagesuffix="";
		}
		for (int row = 1; row <= rowCount; ++row) {
			// Query rows are numbered from 1, so the loop runs from 1 to rowCount inclusive.
			String keyData = queryVector.getData(row, keyIndex);
			String titleData = IndexTag.getIndexData(queryVector, title, row);
			String urlData = IndexTag.getIndexData(queryVector, urlpath, row);
			String categoryData = IndexTag.getIndexData(queryVector, category, row);
			String categoryTreeData = IndexTag.getIndexData(queryVector, categoryTree, row);
			Map<String, String> customFieldsData = getCustomFieldsData(customFields, row, queryVector);
			File dir = new File(keyData);
			
			SolrInputDocument doc = null;
			if(!Utils.isDirectory(dir)){
				throw new IndexTag.KeyIsNotDirectoryException(keyData);
			}
			File fname;
			fileList.clear();
			fileList = getFiles(dir,extensions,recurse);
			for(int f = 0; f < fileList.size(); f++){
				String filename = ((File)fileList.get(f)).getPath();
				// The relative path is what follows the directory and one separator, e.g. key
				// "/data" and file "/data/sub/a.txt" give "sub/a.txt".
				String relativePath = filename.substring(keyData.length()+1);
				filename = processPrefix(relativePath,filename,prefix);
				if(relativePath.indexOf('\\') != -1){
					relativePath = relativePath.replace('\\','/');
				}
				// Backslashes have already been turned into slashes above, so the URL always uses
				// forward slashes.
				String fileUrl = urlData+'/'+relativePath;
				String treePath = "";
				// The tree is extended by the file's relative directory, e.g. tree "docs" and
				// "sub/x/a.txt" give "docs/sub/x"; a file at the top level keeps "docs".
				if(categoryTreeData!=null && categoryTreeData.length() > 0) {
					treePath = categoryTreeData;
					int lastslash = relativePath.lastIndexOf('/');
					if( lastslash != -1) {
						if(treePath.charAt(treePath.length()-1) != '/')
							treePath+="/";
						treePath += relativePath.substring(0,lastslash);
					}
				}

				fname = VFSFileFactory.getFileObject(filename);
				try {
					doc = new SolrInputDocument();
					long docSize = getSolrDocument(doc, fname, fileUrl, titleData, filename, categoryData, treePath, languagesuffix,customFieldsData,fieldboost,docboost);
					size+=docSize;
				} catch (Exception e) {
					CFLogs.SERVER_LOG.warn(RB.getString(new SolrUtils(), "Search.LucenePDFDocumentWarn", fname.getPath(), e.getMessage()));
					doc=null;
					errorstruct.put(key,e.toString());
				}
				if(autocommit && size >= getSolrBufferSizeInBytes()) {  //commit once the buffer size is reached
					commitToServer(docs, client, autocommit);
					doccount+=docs.size();
					docs.clear();
					size = 0l;
				}
				if(doc != null) {
					docs.add(doc);
				}
			}
		}
		if(docs.size() != 0){
			commitToServer(docs, client, autocommit);
			doccount += docs.size();
		}
		struct.put(DOCCOUNT, doccount);
		struct.put(ERRORS,errorstruct);
		return struct;
	}


	/**
	 * Maps each custom field name to that column's value for the given row. Non-empty values of
	 * _dt fields go through formatDate, so they reach Solr as yyyy-MM-ddTHH:mm:ssZ when parseable.
	 * customFields must not be null.
	 */
	public static Map<String, String> getCustomFieldsData(Map<String, String> customFields, int row, QueryVector queryVector) {
		Map<String, String> customFieldsData = new HashMap<String, String>();
		for (Map.Entry<String, String> customField : customFields.entrySet()) {
			String data = IndexTag.getIndexData(queryVector, customField.getValue(), row);
			if(customField.getKey().endsWith(DATEEXTENSION) && !"".equals(data)) {
				data =  formatDate(data);
			}
			customFieldsData.put(customField.getKey(), data);
		}
		return customFieldsData;
	}
	
		
	/**
	 * Indexes one file per query row, with the key column holding the file path and the url column
	 * passed through IndexTag.formatUrlpath together with that key.
	 */
	public static Struct addDocument(SolrClient client,QueryTable queryTable,String key, String title,
			String urlpath, String category, String categoryTree, String languagesuffix, Map<String, String> customFields, String fieldboost, String docboost, boolean autocommit){
		QueryVector queryVector = new QueryVector(queryTable);
		int rowCount = queryTable.getRowCount();
		int keyIndex = IndexTag.findKey(queryTable,key);
		ArrayList<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
		
		int doccount = 0;
		Long size = 0l;
		Struct struct = new Struct();
		Struct errorstruct = new Struct();
		if ( languagesuffix == null ) {
			languagesuffix = "";
		}
		for(int row = 1; row <= rowCount; row++){
			String keyData = queryVector.getData(row, keyIndex);
			String titleData = IndexTag.getIndexData(queryVector, title, row);
			String urlData = IndexTag.getIndexData(queryVector, urlpath, row);
			String categoryData = IndexTag.getIndexData(queryVector, category, row);
			String categoryTreeData = IndexTag.getIndexData(queryVector, categoryTree, row);
			Map<String, String> customFieldsData = getCustomFieldsData(customFields, row, queryVector);
			urlData = IndexTag.formatUrlpath(urlData,keyData);			
			File fname = VFSFileFactory.getFileObject(keyData);
			SolrInputDocument doc = null;
			try {
				doc = new SolrInputDocument();
				long docSize = getSolrDocument(doc, fname, urlData, titleData, keyData, categoryData, categoryTreeData, languagesuffix,customFieldsData,fieldboost, docboost );
				size+=docSize;
			} catch (Exception e) {
				CFLogs.SERVER_LOG.warn(RB.getString(new SolrUtils(), "Search.LucenePDFDocumentWarn", fname.getPath(), e.getMessage()));
				doc=null;
				errorstruct.put(key,e.toString());
			} 
			// Unlike the other overloads, this flush check does not test autocommit, so a batch is
			// sent whenever the buffer fills; autocommit only decides whether each request also
			// commits.
			if(size >= getSolrBufferSizeInBytes()) {  //commit once the buffer size is reached
				commitToServer(docs, client, autocommit);
				doccount+=docs.size();
				docs.clear();
				size = 0l;
			}
			if(doc != null) {
				docs.add(doc);
			}
		}
		if(docs.size() != 0){
			commitToServer(docs, client, autocommit);
			doccount += docs.size();
		}
		struct.put(DOCCOUNT, doccount);
		struct.put(ERRORS,errorstruct);
		return struct;
	}


	/**
	 * Indexes a list of files. Each document's key is the file's path, and its url and category
	 * tree are built from the file's position under basepath when basepath is a directory.
	 */
	public static Struct addDocument(SolrClient client,String basepath, ArrayList<File> files, String url,  String title, String categoryData, String categoryTreeData, String languagesuffix, Map<String, String> customFields, String fieldboost, String docboost, boolean commit, boolean throwonerror) {
		ArrayList<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
		int doccount = 0;
		Long size = 0l;
		Struct struct = new Struct();
		Struct errorstruct = new Struct();
		if(languagesuffix == null){
			languagesuffix="";
		}
		
		for (File fname : files) {
			SolrInputDocument doc = null;
			try {
				doc = new SolrInputDocument();
				String relativePath = fname.getAbsolutePath();
				String fileUrl;
				// When basepath is a directory, the url is url plus the path relative to basepath
				// with slashes normalised. E.g. basepath "/site", file "/site/a/b.html" and url
				// "/docs" give "/docs/a/b.html". When basepath is a single file, every document
				// gets url unchanged.
				boolean directory = new File(basepath).isDirectory();
				if(directory) {
					relativePath = fname.getAbsolutePath().substring(basepath.length());
					if(relativePath.indexOf('\\') != -1){
						relativePath = relativePath.replace('\\','/');
					}
					if(relativePath.startsWith("/")) {
						fileUrl = url + relativePath;
					} else {
						fileUrl = url + '/' + relativePath;
					}
				} else {
					fileUrl = url;
				}

				// The tree is extended by the relative directory, and no slash is added when the
				// relative path already starts with one. E.g. "docs" with "/a/b.html" gives
				// "docs/a". categoryTreeData must not be null here.
				String treePath = categoryTreeData;
				if(categoryTreeData.length() > 0 && directory) {
					int lastslash = relativePath.lastIndexOf('/');
					if( lastslash != -1) {
						if(treePath.charAt(treePath.length()-1) != '/' && !relativePath.startsWith("/") ) {
							treePath +="/";
						}
						treePath += relativePath.substring(0,lastslash);

					}
				}

				// customFields is passed straight through as field values; nothing here reads them
				// from query rows.
				long docSize = getSolrDocument(doc, fname, fileUrl, title, fname.getPath(), categoryData, treePath, languagesuffix, customFields,fieldboost, docboost);
				size+=docSize;
			} catch (InvalidFieldBoostException e) {
				// A bad field boost ends the whole call without being recorded, and collected
				// documents are not sent.
				throw e;
			} catch (Exception e) {
				CFLogs.SERVER_LOG.warn(RB.getString(new SolrUtils(), "Search.LucenePDFDocumentWarn", fname.getPath(), e.getMessage()));
				doc=null;
				if(throwonerror) {
					throw new IndexingFailedException(fname.getAbsolutePath(), e);
				}
				else {
					// Errors here are keyed by the File object itself.
					errorstruct.put(fname, e.toString());
				}
			} 
			if(commit && size >= getSolrBufferSizeInBytes()) {  //commit once the buffer size is reached
				commitToServer(docs, client, commit);
				doccount+=docs.size();
				docs.clear();
				size = 0l;
			}
			if(doc != null) {
				docs.add(doc);
			}
		}
		if(docs.size() != 0){
			commitToServer(docs, client, commit);
			doccount += docs.size();
		}
		struct.put(DOCCOUNT, doccount);
		struct.put(ERRORS,errorstruct);
		


		return struct;
	}

	
	/**
	 * Sends all documents in one UpdateRequest. With autocommit the same request also commits,
	 * without waiting for the flush or the searcher. An empty list sends nothing.
	 * SolrServerException and IOException both become IndexProblemException.
	 */
	public static void commitToServer(ArrayList<SolrInputDocument> docs, SolrClient client, boolean autocommit){
		if(docs.size() > 0) {
			try {
				UpdateRequest req = new UpdateRequest();
				if(autocommit) {
					req.setAction( UpdateRequest.ACTION.COMMIT, false, false );
				}
				applyAuthToRequest(req);
				req.add(docs);
				req.process(client);
			} catch (SolrServerException e) {
				throw new IndexTag.IndexProblemException(e);
			} catch (IOException e) {
				throw new IndexTag.IndexProblemException(e);
			} catch (SolrException e) {
				String message = e.getMessage();
				// The SolrException's message text picks the type: field-creation errors (a bad
				// value) become IndexInvalidAttributevalueException, unknown-field errors become
				// IndexInvalidAttributeException, and anything else becomes IndexProblemException.
				// Both the underscore and the spaced wording are matched.
				if(message.contains("Error_while_creating_field") || message.contains("Error while creating field") || message.contains("Error adding field")) {
					throw new IndexTag.IndexInvalidAttributevalueException(e);
				}
				else if(message.contains("ERRORunknown_field") || message.contains("unknown field")) {
					throw new IndexTag.IndexInvalidAttributeException(e);
				}
				else {
					throw new IndexTag.IndexProblemException(e);
				}
			}
		}
	}

	/**
	 * Solr answers 200 with an empty status for any name, so the core exists when its status
	 * names an instanceDir. Any IOException yields false.
	 */
	public static boolean isSolrCore(String url,String collection) {

		// The collection name is URL-encoded by fixURL so that names with spaces or symbols still
		// form a valid query string.
		String solrUrlWithCore = url + "/admin/cores?exists=true&core=" + fixURL(collection);
		solrUrlWithCore.replaceFirst("^https", "http");
		// The same 10-second limit applies to connecting and to reading.
		final int timeout = 10000;
		BufferedReader br = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(solrUrlWithCore).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("GET");
			setBasicAuth(connection);

			int responseCode = connection.getResponseCode();
			// The body is read fully as UTF-8 only when the status is 200, because && skips the
			// read for any other code.
			return responseCode == HttpURLConnection.HTTP_OK && new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("instanceDir");
		} catch (IOException exception) {
			return false;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ignored) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

	}
	
	/**
	 * Lower-cases the new name, runs Utils.checkCollectionExists on it, then renames the core
	 * through the core admin RENAME action. Any failure from the rename becomes
	 * UnableToCreateAliasException.
	 */
	public static void renameSolrAlias(String url, String corename, String newname) {
		newname = newname.toLowerCase();
		Utils.checkCollectionExists(newname);
		SolrClient client = getSolrClient(url);
		if(client!=null) {
			try {
				CoreAdminRequest.Create.renameCore(corename, newname, client );
			} catch (Exception e) {
				throw new UnableToCreateAliasException(corename, newname, e);
			}
		}
	}

	
	/**
	 * The instance directory is given with forward slashes, e.g. "C:\cols\a" becomes "C:/cols/a",
	 * and the config set is solrhome + "/template". Any failure becomes
	 * UnableToCreateSolrCollectionException.
	 */
	public static void createSolrCore(String url, String solrhome, String collection, String path) {
		SolrClient client = getSolrClient(url);
		String templatedir = solrhome+"/template";
		if(client!=null) {
			try {
				String collectionPath = path.replaceAll("\\\\", "/");
				// SolrJ 9 has no 6-argument createCore
				CoreAdminRequest.Create create = new CoreAdminRequest.Create();
				create.setCoreName(collection);
				create.setInstanceDir(collectionPath);
				create.setConfigSet(templatedir);
				create.process(client);
			} catch (Exception e) {
				throw new Utils.UnableToCreateSolrCollectionException(collection, e);
			}
		}
	}
	
	/**
	 * Clients come from the shared cache, so closing one would leave a closed client there for
	 * later callers; clearSolrClientCache is what closes them.
	 */
	public static SolrClient getSolrClient(String url) {
		return _getSolrClient(url, null);
	}

	public static SolrClient getSolrClient(String url, String corename) {
		return _getSolrClient(url, corename);
	}

	/**
	 * The values are copied before the map is cleared, so new lookups build fresh clients while
	 * the old ones are closed. A close failure is logged and the remaining clients are still
	 * closed.
	 */
	public static void clearSolrClientCache() {
		// Empty the cache, then close every client that was in it.
		List<SolrClient> evicted = new ArrayList<>(solrClientMap.values());
		solrClientMap.clear();
		for (SolrClient client : evicted) {
			try {
				if (client != null) {
					client.close();
				}
			} catch (IOException e) {
				CFLogs.SERVER_LOG.error("Failed to close cached SolrClient during cache eviction", e);
			}
		}
	}
	
	/**
	 * Keyed by the full URL including any core name, so each core gets its own client.
	 */
	private static Map<String, SolrClient> solrClientMap = new ConcurrentHashMap<String, SolrClient>();
	//reuses the solr client if exists
	public static SolrClient _getSolrClient(String url, String corename) {
		// The cache key is url + "/" + corename, e.g. base "…/solr" with core "docs" gives
		// "…/solr/docs"; with a null core name the key is the bare url.
		if( null != corename) {
			 url = url +"/" + corename;
		}
		SolrClient cachedClient = solrClientMap.get(url);
		if (null != cachedClient) {
			return cachedClient;
		}
		HttpClient httpClient = null;
		try {
			// Any failure while building the authenticated HTTP client is ignored, and the Solr
			// client then uses its default transport.
			httpClient = getHttpClient();
		} catch (Exception e) {
		}

		HttpSolrClient solrClient;
		if(null != httpClient) {
			solrClient = new HttpSolrClient.Builder(url).withHttpClient(httpClient).build();
		} else {
			 solrClient = new HttpSolrClient.Builder(url).build();
		}
		// The XML parser makes the client request and read XML responses instead of SolrJ's
		// default binary format.
		solrClient.setParser(new XMLResponseParser());
		solrClientMap.put(url, solrClient);
		return solrClient;
	}

	/**
	 * Returns null when auth is off or the password is empty, so the caller falls back to a
	 * default client. The credentials apply to any host and port.
	 */
	private static HttpClient getHttpClient() {
		if (!isSolrAuthEnabled()) {
			return null;
		}
		try {
			Map<String, String> credentials = getSolrCredentials();
			String password = decryptPassword(credentials.get(PASSWORD));
			if (password == null || password.isEmpty()) {
				CFLogs.SERVER_LOG.error("Solr password decryption returned null/empty \u2014 cannot authenticate");
				return null;
			}
			// The interceptor added first puts the Basic header on a request whose target auth
			// state has no scheme yet. The first request therefore carries credentials instead of
			// waiting for a 401 challenge. The two context attribute names are HttpClient 4's keys
			// for the target auth state and the credentials provider.
			final AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, -1);
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(authScope, new UsernamePasswordCredentials(
					credentials.get(USERNAME), password));
			return HttpClients.custom()
					.setDefaultCredentialsProvider(credsProvider)
					.addInterceptorFirst((HttpRequestInterceptor) (request, context) -> {
						AuthState authState = (AuthState) context.getAttribute("http.auth.target-scope");
						if (authState != null && authState.getAuthScheme() == null) {
							CredentialsProvider cp = (CredentialsProvider) context
									.getAttribute("http.auth.credentials-provider");
							if (cp != null && cp.getCredentials(authScope) != null) {
								request.addHeader(new BasicScheme()
										.authenticate(cp.getCredentials(authScope), request, context));
							}
						}
					})
					.build();
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error("Solr Basic Auth setup failed - operating without authentication", e);
			return null;
		}
	}

	/**
	 * null and "" are returned as they are; any other value is decrypted with the static seed.
	 */
	private static String decryptPassword(String key) {
		if (key != null && key.length() > 0) {
			return PasswordUtils.decryptPassword(key, seed);
		} else {
			return key;
		}
	}
	
	/**
	 * Both branches read the service's https flag, and with it set the URL uses the https scheme
	 * and port; the core name is appended by getSolrClient.
	 */
	public static SolrClient getHttpsSolrClient(String corename) {
		SolrService service =  ServiceFactory.getSolrService();
		boolean isHttpsRequired = Boolean.valueOf(service.getHttpsenabled()); 
		if (!isHttpsRequired) {
			return getSolrClient(getSolrURL(service), corename);
		} else {
			return getSolrClient(getHttpsSolrURL(service), corename);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> getSolrCredentials() throws Exception {
		SolrService service = ServiceFactory.getSolrService();
		return service.getCredentials();
	}

	/**
	 * Auth counts as enabled only when both username and password are non-blank; any exception
	 * while reading credentials means disabled.
	 */
	private static boolean isSolrAuthEnabled() {
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> credentials =  getSolrCredentials();
			return null != credentials && stringNullCheck(credentials.get(USERNAME))
					&& stringNullCheck(credentials.get(PASSWORD));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Sets per-request basic-auth credentials. A failure or an empty decrypted password is logged,
	 * and the request is still sent, without auth.
	 */
	private static void applyAuthToRequest(UpdateRequest req) {
		if (!isSolrAuthEnabled()) {
			return;
		}
		try {
			Map<String, String> credentials = getSolrCredentials();
			String password = decryptPassword(credentials.get(PASSWORD));
			if (password != null && !password.isEmpty()) {
				req.setBasicAuthCredentials(credentials.get(USERNAME), password);
			} else {
				CFLogs.SERVER_LOG.error("Solr password decryption returned null/empty \u2014 cannot authenticate");
			}
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error("Failed to apply Solr Basic Auth to request", e);
		}
	}

	/**
	 * Builds the header by hand as "Basic " plus Base64 of "user:password" in UTF-8, e.g. "u:p"
	 * gives "Basic dTpw". On failure the connection goes out without the header.
	 */
	private static void setBasicAuth(HttpURLConnection connection) {
		if (!isSolrAuthEnabled()) {
			return;
		}
		try {
			Map<String, String> credentials = getSolrCredentials();
			String password = decryptPassword(credentials.get(PASSWORD));
			if (password != null && !password.isEmpty()) {
				String credentialsStr = credentials.get(USERNAME) + ":" + password;
				String encodedCredentials = Base64.getEncoder()
						.encodeToString(credentialsStr.getBytes(StandardCharsets.UTF_8));
				connection.setRequestProperty("Authorization",
						"Basic " + encodedCredentials);
			} else {
				CFLogs.SERVER_LOG.error("Solr password decryption returned null/empty \u2014 cannot authenticate");
			}
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error("Solr Basic Auth setup failed - operating without authentication", e);
		}
	}

	/**
	 * This is a liveness probe with HEAD and a 10 s connect and read timeout. Any status from 200
	 * to 399 counts as running. The probe keeps the URL's scheme, so an https URL is probed over
	 * https.
	 */
	public static boolean isSolrRunning(String urlstr) {
		final int timeout = 10000;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urlstr).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			// HEAD asks only for the status line and headers, so the probe transfers no body.
			connection.setRequestMethod("HEAD");
			setBasicAuth(connection);
			int responseCode = connection.getResponseCode();
			return (((200 <= responseCode) && (responseCode <= 399)));
		} catch (IOException exception) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * A single string value is returned as it is, without counts. A list is joined with commas,
	 * and each name gets "(count)" when facetmap has it, e.g. ["a","b"] with a→3 gives "a(3),b". A
	 * missing field gives "".
	 */
	public static String getFacetValue(SolrDocument doc, String field,HashMap<String, Long> facetmap){
		String category = "";
		Object categoryobj = doc.getFieldValue(field);
		long count = 0;

		if(categoryobj != null) {
			if(!(categoryobj instanceof ArrayList)){
				return  ((String)categoryobj);
			}
			ArrayList<String> categorylist = (ArrayList<String>)categoryobj;
			String catname;
			int i=0;
			for(i=0;i<categorylist.size()-1;i++){
				catname = categorylist.get(i);
				if(facetmap.containsKey(catname)) {
					count = facetmap.get(catname).longValue();
					category+=  catname + "(" + count+  "),";
				}
				else{
					category+= catname + ",";
				}
			}
			catname = categorylist.get(categorylist.size() -1);
			if(facetmap.containsKey(catname)) {
				count = facetmap.get(catname).longValue();
				category+=  catname + "(" + count+  ")";
			}
			else {
				category+= catname;
			}

		}
		return category;
	}
	
	/**
	 * Runs the query, times it, and turns each hit into a row keyed by upper-case column names.
	 * Returns a map of EXECUTION_TIME in milliseconds, RESULT rows, SUGGESTMAP and NUMFOUND. A
	 * response without a result list returns an empty map.
	 */
	private static Map<String, Object> formatSearchResult(SolrClient client, SolrQuery query,String url,
			String collection,boolean highlight, int passages, boolean facet, List<String> sortFields, String searchColList, int totalcollectioncount) {
		ArrayList<Map> resultRows = new ArrayList<Map>();
		Map<String, Object> retval = new LinkedHashMap<String,Object>();
		Map<String, Object> suggMap = null;
		Long numfound = 0l;
		long start=0, end=0;
		try {

			start = System.currentTimeMillis();
			QueryResponse rsp = client.query(query);
			end = System.currentTimeMillis();

			Map<String,  Map<String,List<String>>> highlighting = null ;
			if(highlight){
				highlighting = rsp.getHighlighting();
			}

			SolrDocumentList docs = rsp.getResults();
			if(docs == null) {
				return retval;
			}
			numfound = docs.getNumFound();
			Iterator<SolrDocument> iter = docs.listIterator();

			HashMap<String, Long> facetmap = new HashMap<String, Long>();
			if(facet){
				facetmap = getFacetMap(rsp);
			}

			while (iter.hasNext()) {
				SolrDocument doc = iter.next();

				String uid = (String)doc.getFieldValue(UID);
				String context = "";
				if(highlight && highlighting != null){
					Map<String, List<String>> data = highlighting.get(uid);
					if(data == null) { // fall back to comparing the trimmed highlight keys
						for(Map.Entry<String, Map<String,List<String>>> entry: highlighting.entrySet()) {
							if(entry.getKey().trim().equals(uid)) {
								data = entry.getValue();
								break;
							}
						}
					}
					// Highlights on contents are checked second, so they replace summary
					// highlights when both exist; at most passages snippets are joined.
					if(data != null && data.size() != 0){
						Map<String,List<String>> map = data;
						if(map.containsKey(SUMMARY)){
							context = listToString(map.get(SUMMARY),passages);
						}
						if(map.containsKey("contents")){
							context = listToString(map.get("contents"), passages);	
						}	
					}
				}
				String mime = (String)doc.getFieldValue(MIME);
				if(null == mime) { // in case of DIH mime is not used
					mime = "DIH";
				}

				String category = "";
				String categorytree = "";
				// With faceting, category values carry counts from getFacetValue; without it, list
				// values are joined by listToCommaString and a plain string is used as is.
				if(facet){
					category = getFacetValue(doc,CATEGORY,facetmap);
					categorytree = getFacetValue(doc,CATEGORYTREE,facetmap);
				}
				else{
					category = "";
					categorytree = "";
					Object fieldObj = doc.getFieldValue(CATEGORY);
					if(fieldObj != null) {
						if(fieldObj instanceof List<?>)
							category = listToCommaString((List)fieldObj);
						else if(fieldObj instanceof String)
							category = (String)fieldObj;
					}
					fieldObj = doc.getFieldValue(CATEGORYTREE);
					if(fieldObj != null) {
						if(fieldObj instanceof List<?>)
							categorytree = listToCommaString((List)fieldObj);
						else if(fieldObj instanceof String)
							categorytree = (String)fieldObj;
					}
				}


				Map<String,String> tmpMap = new LinkedHashMap<String,String>();									
				Collection<String> fieldnames =  doc.getFieldNames();
				// Every stored field except spell, modified, mime, contents and uid is copied
				// under its upper-case name as toString text. The fixed columns put afterwards
				// replace same-named ones, e.g. a stored category is overwritten by the CATEGORY
				// value computed above.
				for(String fieldname:fieldnames) {
					if(isFieldRequired(fieldname.toLowerCase().trim())){
						tmpMap.put(fieldname.toUpperCase(), doc.getFieldValue(fieldname).toString());
					}
				}
				tmpMap.put("CONTEXT", context);
				tmpMap.put("RECORDSSEARCHED",totalcollectioncount+"");
				tmpMap.put("TYPE",mime);
				tmpMap.put("CATEGORYTREE", categorytree);
				tmpMap.put("CATEGORY", category);
				tmpMap = filterSearchResult(tmpMap,searchColList);
				resultRows.add(tmpMap);
			}
			suggMap = getSuggestionMap(rsp);
		} 
		catch (SolrServerException e) {
			// An undefined-sort-field error is detected in the root cause message; the text from
			// fixed offset 32 up to the first newline is taken as the field name and thrown as
			// InvalidSortFieldException.
			String rootCause = e.getRootCause().getMessage(); 
			if(null != rootCause && rootCause.contains("can_not_sort_on_undefined_field")) {
				String invalidField = rootCause.substring(32, rootCause.indexOf('\n')).trim();
				throw new InvalidSortFieldException(invalidField);
			} else if(rootCause != null) {
				throw new SearchTag.SearchProblemException(e.getMessage() + " : " + rootCause.split("\n")[0]);				
			} else {
				// With no root cause message, an EOFException root is reported with the
				// out-of-memory resource message, and anything else with the root cause's
				// toString.
				if(e.getRootCause().toString().contains("EOFException")) {
					throw new SearchTag.SearchProblemException(RB.getString(Utils.class, "SolrUtils.OutOfMemory"));
				} else {
					throw new SearchTag.SearchProblemException(e.getMessage() + " : " + e.getRootCause().toString());
				}
			}
		} catch (SolrException e) {
			String rootCause = e.getMessage(); 
			if(rootCause != null) {
				String msg = rootCause;
				// For "Error from server at" messages only the part after the third colon is kept,
				// prefixed with "Error executing query :".
				if(rootCause.contains("Error from server at")) {
					msg =  "Error executing query :";
					msg += rootCause.split(":",4)[3];
				}			
				throw new SearchTag.SearchProblemException(msg);
			} else {
				if(e.toString().contains("EOFException")) {
					throw new SearchTag.SearchProblemException(RB.getString(Utils.class, "SolrUtils.OutOfMemory"));
				} else {
					throw new SearchTag.SearchProblemException(e.toString());
				}
			}
		}
		catch (IOException e) {
			throw new SearchTag.SearchProblemException(e.getMessage());
		}
		retval.put("EXECUTION_TIME",end-start);
		retval.put("RESULT", resultRows);
		retval.put("SUGGESTMAP",suggMap);
		retval.put("NUMFOUND",numfound);
		return retval;
	}

	/**
	 * Null values become "". A "*" in the list keeps every column; otherwise only columns whose
	 * lower-cased name is in the list survive, with "mime" in the list counted as "type".
	 */
	private static Map<String, String> filterSearchResult(Map<String,String> tmpMap, String searchColList) {
		tmpMap = removeNullValues(tmpMap);
		Set<String> resultFields = new HashSet<String>(tmpMap.keySet());

		searchColList = replace(searchColList, "mime", "type", ",");
		Set<String> searchColSet = stringToSet(searchColList,",");
		if(searchColSet.contains("*")) {
			return tmpMap;
		}
		for(String field: resultFields) {
			if(!searchColSet.contains(field.toLowerCase())){
				tmpMap.remove(field.toUpperCase());
			}
		}
		
		return tmpMap;
	}


	/**
	 * The copy is a plain HashMap, so the column order built in the LinkedHashMap is not kept.
	 */
	private static Map<String, String> removeNullValues(Map<String, String> tmpMap) {
		Map<String, String> map = new HashMap<String, String>();
		
		for (Map.Entry<String, String> entry : tmpMap.entrySet() ) {
			String key = entry.getKey();
			String value = entry.getValue();
			if(null == value) {
				value = "";
			}
			map.put(key, value);
		}
		return map;
	}
	
	/**
	 * Tokens are lower-cased but not trimmed; getSearchResult removes the spaces beforehand with
	 * removeAllSpaces.
	 */
	private static Set<String> stringToSet(String searchColList, String delim) {
		Set<String> result = new HashSet<String>();
		String[] splits = searchColList.split(delim);
		for (String split: splits) {
			result.add(split.toLowerCase());
		}
		return result;
	}

	/**
	 * Converts a parsed date to GMT in the form yyyy-MM-ddTHH:mm:ssZ. For example, 2020-03-05 12:00
	 * UTC gives "2020-03-05T12:00:00Z". Unparseable input is returned unchanged.
	 */
	public static String formatDate(String value) {
		// A null or unparseable value falls into the empty catch and comes back unchanged.
		try { 
			Date date = coldfusion.runtime.CFDateTimeParser.parseDateTime(value);  
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));  
			String formatDate = sdf.format(date);
			StringBuilder sb = new StringBuilder(formatDate.substring(0, formatDate.indexOf(" ")))
					.append("T").append(formatDate.substring(formatDate.indexOf(" ")+1, formatDate.length()))
					.append("Z");
			return sb.toString();
		} catch(Exception e) {
		}
		return value;
	}

	/**
	 * For each suggested token, the best alternative is the one with the highest frequency, and
	 * the first one wins a tie; e.g. cat(4) and cart(9) give "cart". If every frequency is 0, the
	 * token adds "". SUGGESTIONS joins the best alternatives with spaces, KEYWORDS maps each token
	 * to its alternative-to-frequency map, and the result is null when the response has no
	 * spellcheck section.
	 */
	private static Map<String, Object> getSuggestionMap(QueryResponse rsp) {
		SpellCheckResponse spellres = rsp.getSpellCheckResponse();
		HashMap<String, Object> suggMap =  null ;
		if(spellres != null){
			List<SpellCheckResponse.Suggestion> suggestions = spellres.getSuggestions();
			String collatedResult = spellres.getCollatedResult()!=null?spellres.getCollatedResult():"";
			String suggestionlist="";
			Map<String,Map<String,Integer>> keywordMap = new HashMap<String,  Map<String,Integer>>();
			for(SpellCheckResponse.Suggestion suggest: suggestions) {
				List<String> alternatives = suggest.getAlternatives();
				List<Integer> frequencies = suggest.getAlternativeFrequencies();
				Map<String,Integer> freqMap = new HashMap<String,Integer>();
				String alternative;
				int i = 0;
				String bestSug = "";
				int bestFreq = 0;
				for(Iterator iter1 = alternatives.iterator(); iter1.hasNext();) {
					alternative = (String)iter1.next();
					int freq = frequencies.get(i);
					i++;
					if(freq > bestFreq){
						bestFreq = freq;
						bestSug = alternative;
					}
					freqMap.put(alternative, freq);
				}
				suggestionlist += bestSug + " ";
				keywordMap.put(suggest.getToken(), freqMap);
			}
			suggMap =  new HashMap<String, Object>();	
			suggMap.put("SUGGESTIONS", suggestionlist.trim());
			suggMap.put("COLLATIONS", collatedResult);	
			suggMap.put("KEYWORDS", keywordMap);
		}
		return suggMap;
	}

	/**
	 * Joins items with commas, e.g. [a, b] gives "a,b"; the last comma is removed after the loop.
	 */
	private static String listToCommaString(List val) {
		StringBuilder temp = new StringBuilder(""); 
		for(Object o: val){
			temp.append(o).append(",");
		}

		temp.deleteCharAt(temp.length()-1);
		return temp.toString();
	}

	/**
	 * Joins up to count items, each followed by a space, e.g. count 2 over [x, y, z] gives "x y ".
	 */
	private static String listToString(List<String> list, int count) {
		String result = "";
		Iterator<String> iter = list.iterator();
		int i=0;
		while (iter.hasNext() && i < count) {
			result = result + iter.next() + " ";
			i++;
		}
		return result;
	}

	/**
	 * Merges the counts of all facet fields by value name into one map, so a value present in two
	 * fields keeps the count from the later field.
	 */
	private static HashMap<String,Long> getFacetMap(QueryResponse rsp) {
		HashMap<String,Long> facetmap= new HashMap();
		List<FacetField> ffs = rsp.getFacetFields();

		for(FacetField ff:ffs){
			List<FacetField.Count> listcount = ff.getValues();
			if(listcount!=null){
				for(FacetField.Count count:listcount){
					facetmap.put(count.getName(),count.getCount());
				}
			}
		}
		return facetmap;
	}
	

	
	private static boolean isFieldRequired(String fieldname) {
		return !fieldsNotReqSet.contains(fieldname);
	}

	
	/**
	 * Delegates with highlighting off (empty markers, 0 passages and 0 context bytes) and passes
	 * the row window and other options unchanged.
	 */
	public static Map<String, Object>  getSearchResult(String url, String collection, String criteria, String prevCriteria,
			String category, String categoryTree, String querytype, String language,
			int startrow, int maxrows, boolean suggest, String orderby, String searchtime, String searchColList, int totalcollectioncount) {

		return getSearchResult(url, collection, criteria, prevCriteria, startrow, maxrows, "","", category, categoryTree, querytype, language, 0, 0, suggest, orderby, searchtime, searchColList, totalcollectioncount);

	}

	/**
	 * Facets on categorytreedata over all documents, then maps each returned document's
	 * categorytree path to the count of its last segment; e.g. path "docs/sub" with facet "sub"→4
	 * gives "docs/sub"→4.
	 */
	public static HashMap<String,Long> getCategoryTrees(String url, String collection) {
		HashMap<String,Long> facetmap = new HashMap<String,Long>();

		try {
			SolrClient client = getSolrClient(url,collection);
			SolrQuery query = new SolrQuery();
			query.addField(CATEGORYTREE);
			query.addFacetField("categorytreedata");
			query.setFacet(true);
			query.setQuery("*:*");
			QueryResponse rsp = client.query(query);

			List<FacetField> ffs = rsp.getFacetFields();
			HashMap<String,Long> tmpmap = new HashMap<String,Long>();
			if(ffs != null) {
				for(FacetField ff:ffs){
					List<FacetField.Count> listcount = ff.getValues();
					if(listcount!=null){
						for(FacetField.Count count:listcount){  
							tmpmap.put(count.getName(), count.getCount());
						}
					}
				}
				SolrDocumentList docs = rsp.getResults();
				if(docs != null) {
					Iterator<SolrDocument> iter = docs.listIterator();
					while(iter.hasNext()){
						SolrDocument doc = iter.next();
						String catname = (String)doc.getFieldValue(CATEGORYTREE);
						if(catname!=null){
							String[] cats = catname.split("/");
							long count = tmpmap.get(cats[cats.length-1]).longValue();
							facetmap.put(catname,count);
						}
					}
				}
			}
		} catch (SolrServerException e) {
			throw new SearchTag.SearchProblemException(e.getMessage() + " : " + e.getRootCause().getMessage().split("\n")[0]);
		} catch (IOException e) {
			throw new SearchTag.SearchProblemException(e.getMessage());
		}
		return facetmap;
	}
	
	/**
	 * Returns each category value with the number of matching documents across the whole
	 * collection.
	 */
	public static HashMap<String,Long> getCategories(String url, String collection) {
		HashMap<String,Long> facetmap = new HashMap<String,Long>();
		try {
			SolrClient client = getSolrClient(url,collection);
			SolrQuery query = new SolrQuery();
			query.addField(CATEGORY);
			query.addFacetField(CATEGORY);
			query.setFacet(true);
			query.setQuery("*:*");
			QueryResponse rsp = client.query(query);

			List<FacetField> ffs = rsp.getFacetFields();
			if(ffs != null) {
				for(FacetField ff:ffs){
					List<FacetField.Count> listcount = ff.getValues();
					if(listcount!=null){
						for(FacetField.Count count:listcount){  
							facetmap.put(count.getName(), count.getCount());
						}
					}
				}
			}
		} catch (SolrServerException e) {
			throw new SearchTag.SearchProblemException(e.getMessage() + " : " + e.getRootCause().getMessage().split("\n")[0]);
		} catch (IOException e) {
			throw new SearchTag.SearchProblemException(e.getMessage());
		}
		return facetmap;		
	}

	/**
	 * Builds a SolrQuery from the tag's options, runs it through formatSearchResult, and retries
	 * once on the contentsExact field when a real query finds no rows. Several comma-separated
	 * collections are searched together as shards through the first collection's client.
	 */
	public static Map<String, Object>  getSearchResult(String url, String collections ,String criteria, String prevCriteria,
			int startrow, int maxrows, String highlightbegin, String highlightend,String category,String categoryTree, String querytype, String language, int passages, int contextbytes, boolean suggest, String orderby, String searchtime, String searchColList, int totalcollectioncount) {
		boolean highlight = false;
		String origQuery = criteria;
		String field = "contents";
		// Only a non-English language switches to contents_<suffix>; for English or a null
		// language the criteria stay unprefixed.
		if(language!=null &&  !language.equalsIgnoreCase("english")){
			SolrServiceImpl solrservice = (SolrServiceImpl)ServiceFactory.getSolrService();
			Vector<Map> languages = solrservice.getLanguages();
			String languagesuffix = IndexTag.getSolrLanguageSuffix(languages, language, collections);
			field = "contents_"+languagesuffix;
		}

		// The scheme is dropped from url, and each collection is listed as
		// host:port/webapp/collection in one comma-separated shards value.
		String[] splits = collections.split(",");
		SolrClient client = getSolrClient(url, splits[0]);
		StringBuilder colUrls = new StringBuilder();
		String hostPart = url.substring(url.indexOf("://")+3, url.length());

		for(String collection: splits) {
			colUrls.append(hostPart).append("/").append(collection).append(",");
		}
		colUrls.deleteCharAt(colUrls.length()-1);
		Map<String, Object> retMap = new HashMap<String, Object>();
		if(client!=null) {
			SolrQuery query = new SolrQuery();
			if(splits.length != 1 ) {
				query.setParam("shards", new String[] {colUrls.toString()});
				// With auth on, shards.forwardCredentials makes the shard sub-requests carry the
				// same credentials.
				if(isSolrAuthEnabled()) {
					query.setParam("shards.forwardCredentials", new String[] {"true"});
				}
			}
			// Highlighting is enabled only when passages > 0; contextbytes sets the fragment size
			// and the two markers wrap each match.
			if(passages>0) {
				highlight=true;
				query.setHighlight(true); 
				query.setHighlightFragsize(contextbytes);
				query.setHighlightSnippets(passages);
				query.setHighlightSimplePre(highlightbegin);
				query.setHighlightSimplePost(highlightend);
			}
			// Blank criteria search everything through *:*; other criteria are prefixed with the
			// language field, e.g. "contents_de:haus".
			if(criteria.trim().equalsIgnoreCase("")){
				criteria="*:*";
			}
			else{
				if(!field.equalsIgnoreCase("contents")){
					criteria = field + ":"+criteria;
				}
			}
			criteria = checkBooleanCriteria(criteria).trim();
			query.setQuery(criteria);

			// prevCriteria narrows the results as a filter query and must not be null.
			if(!prevCriteria.equalsIgnoreCase("")){
				query.addFilterQuery(prevCriteria);
			}
			// A blank column list becomes "*,score". Otherwise spaces are removed, "type" becomes
			// "mime" and score is appended.
			if(!stringNullCheck(searchColList)) {
				searchColList = "*,"+SCORE;
			}
			else {
				searchColList = removeAllSpaces(searchColList.trim(), ",");
				searchColList = replace(searchColList, "type", "mime", ",");
				searchColList = searchColList + "," + SCORE;
			}
			query.setFields(searchColList + "," + UID); // the highlights are found by uid
			query.setIncludeScore(true);
			query.setRows(1);
			List<String> sortFields = doSolrSorting(query, orderby);
			doTimedSearch(query, searchtime);
			boolean facet = false;
			String filterquery = "";
			boolean categorySearch = false;
			if(category!= null && !category.equalsIgnoreCase("")){
				facet = true;
				categorySearch = true;
				filterquery = doCategorySearch(query, category, filterquery);
			}
			if(categoryTree!=null && !categoryTree.equalsIgnoreCase("")){
				facet = true;
				filterquery = doCategoryTreeSearch(query, categoryTree, categorySearch, filterquery);
			}
			// The category and category-tree clauses are combined into one filter query.
			if(facet){
				query.addFilterQuery(filterquery);
			}
			//handling the query types
			if(querytype!=null && !querytype.equalsIgnoreCase("")) {
				query.setRequestHandler(querytype);
			}
			else{
				query.setRequestHandler("standard");
			}

			// spellcheck.q uses the rewritten criteria, and spellcheck.build=false keeps the
			// dictionary from being rebuilt on this request.
			if(suggest) {
				query.setParam("spellcheck", true);
				query.setParam("spellcheck.build", false);
				query.setParam("spellcheck.q", criteria);
				query.setParam("spellcheck.collate", true);
				query.setParam("spellcheck.count", "5");
				query.setParam("spellcheck.alternativeTermCount", "5");
				query.setParam("spellcheck.maxResultsForSuggest", "5");
				query.setParam("spellcheck.extendedResults", "true");
			}

			// startrow counts from 1 and Solr's start from 0, so startrow 1 becomes start 0.
			query.setStart(startrow-1);
			query.setRows(maxrows);

			retMap = formatSearchResult(client, query, url,collections,highlight, passages, facet, sortFields, searchColList, totalcollectioncount);

			Map<String, String>sugMap = (Map<String, String>) retMap.get("SUGGESTMAP");
			Map<String, Object> firstResult = retMap;
			// When the first search returns no rows for a real query, it retries with the original
			// criteria against contentsExact, with spellcheck off, keeping the first suggestions.
			// If the retry throws, the first result is returned.
			if(((ArrayList)retMap.get("RESULT")).size()==0 && !criteria.equalsIgnoreCase("*:*")){
				criteria= "contentsExact" + ":" + origQuery;
				query.setQuery(criteria);
				try {
					query.setParam("spellcheck", false);
					retMap = formatSearchResult(client, query, url,collections, highlight, passages, facet, sortFields, searchColList, totalcollectioncount);
					retMap.remove("SUGGESTMAP");
					retMap.put("SUGGESTMAP", sugMap);
				} catch (Exception e) {
					retMap =  firstResult;
				}
			}
		}
		return retMap;
	}
	
	/**
	 * Replaces whole tokens, compared after trimming, e.g. ("a,type,b", "type", "mime", ",") gives
	 * "a,mime,b". It returns early when the text does not appear anywhere, and tokens are always
	 * rejoined with ",".
	 */
	private static String replace(String mainStr, String origstr, String newstr, String delim) {
		int index = mainStr.indexOf(origstr);
		if(index < 0){
			return mainStr;
		}
		String[] list = mainStr.split(delim);
		String output = "";
		for (String part: list) {
			if(part.trim().equals(origstr)) {
				output+= newstr;
			}
			else {
				output+= part;
			}
			output+= ",";
		}
		output = output.substring(0,output.length()-1);
		return output;
	}

	/**
	 * Trims each token, e.g. " a , b " gives "a,b". delim is used as a regular expression in split
	 * and appended literally.
	 */
	public static String removeAllSpaces(String value, String delim) {
		StringBuilder sb = new StringBuilder();
		String[] splits = value.trim().split(delim);
		for(String split: splits) {
			sb.append(split.trim()).append(delim);
		}
		
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}

	/**
	 * Splits the criteria on commas and rewrites each part containing "_b:" so its value is the
	 * boolean Cast._boolean gives. A range "[x TO y]" has its first and last characters stripped
	 * before its two ends are converted. Parts are joined back with commas.
	 */
	private static String checkBooleanCriteria(String criterias) {
		String[] split = criterias.split(",");
		StringBuilder finalCriterias = new StringBuilder();
		for (String criteria : split) {
			criteria = criteria.trim();
			if (criteria.contains("_b:")) {
				int startIndex = criteria.indexOf("_b:") + 3;
				int stringEnd = criteria.length();
				if (criteria.contains(" TO ")) {
					String value = criteria.substring(startIndex + 1, stringEnd - 1);
					String[] innersplit = value.split(" TO ");
					boolean critstart = Cast._boolean(innersplit[0].trim());
					boolean critend   = Cast._boolean(innersplit[1].trim());
					finalCriterias.append(criteria.substring(0, startIndex)).append("[").append(critstart).append(" TO ").append(critend).append("]").append(',');
				} else {
					String value = criteria.substring(startIndex, stringEnd);
					boolean bValue = Cast._boolean(value.trim());
					finalCriterias.append(criteria.substring(0, startIndex)).append(bValue).append(',');

				}
			} 
			else {
				finalCriterias.append(criteria).append(',');
			}
		}
		finalCriterias.deleteCharAt(finalCriterias.length()-1);
		return finalCriterias.toString();
	}

	/**
	 * A trailing slash is removed and "*" is added as a prefix wildcard, e.g. "docs/sub/" gives
	 * "categorytree:docs/sub*". When a category clause already exists, " AND " joins them.
	 */
	private static String doCategoryTreeSearch(SolrQuery query,	String categoryTree, boolean categorySearch, String filterquery) {
		query.setFacet(true);
		query.addField(CATEGORYTREE);
		query.addFacetField(CATEGORYTREE);
		String fq = "";
		if(categoryTree.endsWith("/")){
			int i = categoryTree.lastIndexOf("/");
			StringBuilder tmp = new StringBuilder(categoryTree);
			tmp.deleteCharAt(i);
			categoryTree = tmp.toString();
		}
		fq = categoryTree+"*";
		fq = fq.trim();
		if(categorySearch){
			filterquery+= " AND ";
		}
		filterquery +=" "+CATEGORYTREE+":"+fq;
		query.addFacetQuery(fq);
		return filterquery;
	}

	/**
	 * Each comma-separated category becomes a facet query, and the filter becomes "category:( a
	 * b)" for "a,b". The incoming filterquery is replaced, not appended to.
	 */
	private static String doCategorySearch(SolrQuery query, String category,String filterquery) {
		query.setFacet(true);
		query.addField(CATEGORY);
		query.addFacetField(CATEGORY);
		String[] queries = category.split(",");
		filterquery = CATEGORY+":(";
		for(String q: queries) {
			query.addFacetQuery(q);
			filterquery +=" " +q ;
		}
		filterquery+=")";
		return filterquery;
	}

	/**
	 * SolrExceptions other than the two recognised field errors are thrown as index problems.
	 */
	public static void forceCommit(SolrClient client) {
		// Commits without waiting for the flush or the searcher. Only the underscore message forms
		// are matched here, while commitToServer also matches the spaced forms.
		try {
			UpdateRequest req = new UpdateRequest();
			req.setAction( UpdateRequest.ACTION.COMMIT, false, false );
			applyAuthToRequest(req);
			req.process(client);
		} catch (SolrServerException e) {
				throw new IndexTag.IndexProblemException(e);
		} catch (IOException e) {
			throw new IndexTag.IndexProblemException(e);
		} catch (SolrException e) {
			if(e.getMessage().contains("Error_while_creating_field")) {
				throw new IndexTag.IndexInvalidAttributevalueException(e);
			} else if(e.getMessage().contains("ERRORunknown_field")) {
				throw new IndexTag.IndexInvalidAttributeException(e);
			} else {
				throw new IndexTag.IndexProblemException(e);
			}
		}
	}
	
	/**
	 * searchtime is a limit in milliseconds; non-numeric text makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private static  void doTimedSearch(SolrQuery query,	String searchtime) {
		if(stringNullCheck(searchtime)) {
			query.setTimeAllowed(Integer.valueOf(searchtime));
		}
	}

	/**
	 * Each entry is "field" or "field order". The order "asc", in any case, sorts ascending; any
	 * other order sorts descending. A bare field sorts ascending.
	 */
	private static List<String> doSolrSorting(SolrQuery query, String orderby) {
		// Example: "title desc, score" sorts by title descending, then score ascending, and
		// returns [title, score] in that order.
		List<String> sortFields = new ArrayList<String>();
		if(stringNullCheck(orderby)) {
			orderby = orderby.trim();
			String[] fieldOrders = orderby.split(",");

			for(String fieldOrder: fieldOrders) {
				String sortField = "";
				String sortOrder = "";
				fieldOrder = fieldOrder.trim();
				if(fieldOrder.indexOf(' ')>0) {
					sortField = fieldOrder.substring(0, fieldOrder.indexOf(' '));
					sortFields.add(sortField);
					sortOrder = fieldOrder.substring(fieldOrder.indexOf(' ')+1, fieldOrder.length());
					if(ASC.equalsIgnoreCase(sortOrder)) {
						query.addSort(sortField, SolrQuery.ORDER.asc);
					} else {
						query.addSort(sortField, SolrQuery.ORDER.desc);
					}
				}
				else {
					sortFields.add(fieldOrder);
					query.addSort(fieldOrder, SolrQuery.ORDER.asc);
				}
			}
		}
		return sortFields;
	}

	/**
	 * True only for a non-null value with at least one non-whitespace character.
	 */
	public static boolean stringNullCheck(String value) {
		return null != value && 0 != value.trim().length();
	}

	/**
	 * Must be called before any credential is decrypted, or the decryption gets a null seed.
	 */
	public static void setSeed(String newSeed) {
		seed= newSeed;

	}

	/**
	 * Sends qt=/dataimport with command=status and wt=json to the core's client and returns the
	 * response's status entry; any failure becomes DIHIndexingException.
	 */
	public static String getDihStatus(String collectionname) {
		SolrClient solr = getHttpsSolrClient(collectionname);
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("qt",new String[] {"/dataimport"});
		String action = "status";
		params.set("command", new String[] {action.toLowerCase() });
		params.set("wt", new String[] { "json" });
		String status = "";
		try {
			QueryResponse response = solr.query(params);
			status = (String) response.getResponse().get("status");
		}
		catch(Exception e) {
			throw new IndexTag.DIHIndexingException(e);
		}
		return status; 
	}
	
	/**
	 * Deletes documents matching the text in the title field and then in the spell field; no
	 * commit is sent here.
	 */
	public static void deleteByQuery(SolrClient client,String query) throws SolrServerException, IOException {
		client.deleteByQuery("title:"+query);
		client.deleteByQuery("spell:"+query);
	}
	
	/**
	 * Reloads the named core on the server-level client; either failure type becomes
	 * UnableToReloadCoreException.
	 */
	public static void reloadCore(String solrurl, String collection) {
		try
		{
			SolrClient client = getSolrClient(solrurl);
			CoreAdminRequest.Create.reloadCore(collection,client);
		}
		catch (IOException e) {
			throw new UnableToReloadCoreException(collection,e);
		} catch (SolrServerException e) {
			throw new UnableToReloadCoreException(collection,e);
		} 
	}

	/**
	 * Names are split on commas with any surrounding whitespace. Every source core is checked with
	 * isSolrCore before anything runs, so a missing one throws CollectionDoesNotExistException
	 * with nothing merged. Then one HTTP call merges the sources into the target, e.g. "a, b"
	 * gives "&srcCore=a&srcCore=b", and a second call commits the target.
	 */
	public static void mergeCollections(String collection, String collectionnames) {

		List<String> colSet = Arrays.asList(collectionnames.split("\\s*,\\s*"));
		String srcCores = "";
		SolrService solrService = ServiceFactory.getSolrService();
		String solrUrl = getSolrURL(solrService);
        
		for(String col: colSet) {
			if(!isSolrCore(solrUrl, col)) {
				throw new CollectionDoesNotExistException(col);
			}
			srcCores+="&srcCore="+col;
		}
		HttpTag http = new HttpTag();
		Object resp = null;
		String url = "";
		try {
			url = solrUrl + "/admin/cores?action=mergeindexes&core="+collection+srcCores;
			http.setUrl(url);
			resp = http.runCall().getFilecontent();
			url =solrUrl + "/" + collection+ "/update?commit=true";
			http.setUrl(url);
			resp = http.runCall().getFilecontent();
		} catch (Exception e) {
			throw new UnableToMergeCollectionsException(collectionnames,e);
		}
	}

	public static boolean isSolrLocal(String solrurl) {
		return true;
	}


	public static class UnableToConnectToSolrException extends SearchEngineException { }
	/**
	 * Holds the field name cut out of Solr's undefined-sort-field error in formatSearchResult.
	 */
	public static class InvalidSortFieldException extends SearchEngineException{
		public String fieldname;
		public InvalidSortFieldException(String fieldname) {
			this.fieldname = fieldname;
		}
	}

	/**
	 * Thrown by getSolrDocument when no text could be extracted; file is the original-case file
	 * name.
	 */
	public static class InvalidFileException extends SearchEngineException{
		public String file;
		public InvalidFileException(String file) {
			this.file = file;
		}
	}

	public static class UnableToUnloadCoreException extends SearchEngineException{
		public String corename;
		public String error;
		public UnableToUnloadCoreException(String core, Throwable ex) {
			corename=core;
			error = ex.toString();
		}
	}
	
	public static class UnableToDeleteCoreException extends SearchEngineException {
		public String corename;
		public String error;
		public UnableToDeleteCoreException(String corename, Throwable ex) {
			this.corename = corename;
			this.error = ex.toString();
		}
	}

	public static class UnableToReloadCoreException extends SearchEngineException {
		public String corename;
		public String error;
		public UnableToReloadCoreException(String corename, Throwable ex) {
			this.corename = corename;
			this.error = ex.toString();
		}
	}


	public static class UnableToMergeCollectionsException extends SearchEngineException {
		public String corename;
		public String error;
		public UnableToMergeCollectionsException(String corename, Throwable ex) {
			this.corename = corename;
			this.error = ex.toString();
		}
	}

	public static class UnableToRenameCoreException extends SearchEngineException {
		public String corename;
		public String newname;
		public String error;
		public UnableToRenameCoreException(String corename, String newname, Throwable ex) {
			this.corename = corename;
			this.newname= newname;
			this.error = ex.toString();
		}
	}
	
	
	public static class UnableToCreateAliasException extends SearchEngineException {
		public String corename;
		public String newname;
		public String error;
		public UnableToCreateAliasException(String corename, String newname, Throwable ex) {
			this.corename = corename;
			this.newname= newname;
			this.error = ex.toString();
		}
	}
	
	/**
	 * boost holds the field name from the failing pair, not the boost value.
	 */
	public static class InvalidFieldBoostException extends SearchEngineException {
		public String boost;
		public InvalidFieldBoostException(String boost) {
			this.boost = boost;
		}
	}

	
	/**
	 * file is the item's key or absolute path, and e is the underlying failure that throwonerror
	 * turned into this exception.
	 */
	public static class IndexingFailedException extends SearchEngineException {
		public String file;
		public Exception e;		
		
		public IndexingFailedException(String file, Exception e) {
			this.file =file;
			this.e=e;
		}
	}

}
