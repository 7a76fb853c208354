/*
 * Holds the Solr connection settings (host, ports, webapp, home, buffer size, credentials and
 * languages) in a ConfigMap that load fills from the settings file and store writes back through
 * serialize. Each setter updates its field and the matching map entry. The setters for host, port,
 * username and password also clear the cached Solr clients, so the next getSolrClient builds a
 * client from the new values. Passwords are encrypted with a seed that PasswordUtils pushes
 * through update, and a later seed change re-encrypts the stored password. Collection status, core
 * registration and migration of cores from an older solr.xml go through SolrUtils and the
 * CoreAdmin API.
 */
package coldfusion.lucene;

import coldfusion.util.FastHashtable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.response.CoreAdminResponse;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * In start it registers as an Observer of PasswordUtils, so update receives seed changes, and it
 * also becomes the listener of its own settings map.
 */
public class SolrServiceImpl extends coldfusion.server.ServiceBase implements coldfusion.server.SolrService, java.util.Observer {
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private String solrhost;
    private int solrport;
    private String solrwebapp;
    private String solrhome;

    /**
     * Only records the file and turns on watching it. settings stays null until load runs, so the
     * setters, which all write into settings, must not be called before load.
     */
    public SolrServiceImpl(java.io.File file) {
        this.file = file;
        setEnableWatch(true);
        setWatchFile(this.file);
    }

    /**
     * load keeps these field defaults when the settings file has no entry for them, and writes
     * them into settings in that case.
     */
    private int solrbuffersize = 40;
    private coldfusion.server.ConfigMap settings = null;
    /**
     * Each entry is a map with "name" and "suffix" keys. setLanguage and removeLanguage replace
     * this Vector with a modified copy instead of editing it in place, so a Vector already
     * returned by getLanguages or stored in settings keeps its contents.
     */
    private java.util.Vector<Map> languages = new java.util.Vector<Map>();
    private String httpsenabled = "false";
    private int solrhttpsport;

    private java.lang.String username = "";
    private java.lang.String password = "";

    private String language;
    private String languagePrefix;

    /**
     * Stays null until the first non-empty seed arrives through update; encryptPassword uses
     * whatever value it holds at call time.
     */
    private String seed; // seed used for password encryption

    private File file;

    public String getLanguage() {
        return language;
    }

    /**
     * Expects "name,suffix". For example, "English,en" sets language English and prefix en,
     * removes any existing entry named English, and appends a fresh entry. Input with no comma or
     * with more than one comma, such as "English" or "a,b,c", returns without changing anything.
     */
    public void setLanguage(String language) {
        String[] split = language.split(",");
        if (split.length != 2) {
            return;
        }
        this.language = split[0];
        this.languagePrefix = split[1];
        removeLanguage(this.language);
        Map languageEntry = new coldfusion.server.ConfigMap();
        languageEntry.put("name", this.language);
        languageEntry.put("suffix", this.languagePrefix);
        languages = new Vector<Map>(languages);
        languages.add(languageEntry);
        settings.put("languages", languages);
    }

    public String getLanguagePrefix() {
        return languagePrefix;
    }

    /**
     * Changes only the field. The languages list and settings are left as they are.
     */
    public void setLanguagePrefix(String languagePrefix) {
        this.languagePrefix = languagePrefix;
    }


    public java.lang.String getUsername() {
        return username;
    }

    /**
     * Clears the client cache so that the next getSolrClient creates a client after this change.
     */
    public void setUsername(java.lang.String username) {
        this.username = username;
        settings.put(USERNAME, username);
        coldfusion.tagext.search.SolrUtils.clearSolrClientCache();
    }

    public java.lang.String getPassword() {
        return password;
    }

    /**
     * Takes plain text and stores only the form encrypted with the current seed; getPassword and
     * getCredentials return that encrypted form.
     */
    public void setPassword(java.lang.String p) {
        password = encryptPassword(p); // encrypt when set.
        settings.put(PASSWORD, password);
        coldfusion.tagext.search.SolrUtils.clearSolrClientCache();
    }

    /**
     * For values that are already encrypted, as produced by the re-encryption paths. The value is
     * stored exactly as given.
     */
    private void setEncryptedPassword(java.lang.String password) {
        this.password = password;
        settings.put(PASSWORD, password);
        coldfusion.tagext.search.SolrUtils.clearSolrClientCache();
    }

    public synchronized Map getSettings() {
        return settings;
    }

    public synchronized void setSolrHost(String hostname) {
        this.solrhost = hostname;
        settings.put("solrhost", solrhost);
        coldfusion.tagext.search.SolrUtils.clearSolrClientCache();
    }

    public synchronized void setSolrPort(int port) {
        this.solrport = port;
        settings.put("solrport", new Integer(solrport));
        coldfusion.tagext.search.SolrUtils.clearSolrClientCache();
    }

    public synchronized void setSolrWebapp(String webapp) {
        this.solrwebapp = webapp;
        settings.put("solrwebapp", solrwebapp);
    }

    /**
     * The path is checked only when the host is localhost or 127.0.0.1. In that case the directory
     * must contain template/conf holding both schema.xml and solrconfig.xml, matched
     * case-insensitively; otherwise InvalidJettyPathException is thrown and nothing is stored. For
     * any other host the string is accepted unchecked. After storing, the Jetty launcher file is
     * rewritten, and a failure there is only logged.
     */
    public synchronized void setSolrHome(String shome) {
        if (solrhost.equals("localhost") || solrhost.equals("127.0.0.1")) {
            int correctfiles = 0;
            java.io.File file = new java.io.File(shome);
            if (file.exists() && file.isDirectory()) {
                java.io.File configpath = new java.io.File(file + "/template/conf");
                if (configpath.exists() && configpath.isDirectory()) {
                    for (String innerfile: configpath.list()) {
                        if (innerfile.equalsIgnoreCase("schema.xml") || innerfile.equalsIgnoreCase("solrconfig.xml")) {
                            ++correctfiles;
                        }
                    }
                }
            }
            if (correctfiles != 2) {
                throw new InvalidJettyPathException(shome);
            }

        }
        this.solrhome = shome;
        settings.put("solrhome", solrhome);
        try {
            updateJettyLaxFile();
        } catch (Throwable t) {
            coldfusion.log.CFLogs.APPLICATION_LOG.error(t);
        }
    }

    // Rewrites the solr home JVM argument in the Jetty launcher configuration, if that file exists.
    private void updateJettyLaxFile() throws Exception {
        // On Windows the file is jetty/jetty.lax; on other systems it is jetty/cfjetty. Either
        // path is taken under the runtime root directory.
        String fileSeparator = java.io.File.separator;
        String configFile = isWindows ? (fileSeparator + "jetty" + fileSeparator + "jetty.lax") : (fileSeparator + "jetty" + fileSeparator + "cfjetty");
        String laxFile  =  coldfusion.server.ServiceFactory.getRuntimeService().getRootDir() + configFile;
        if (!new File(laxFile).exists()) {
            return;
        }

        String finalContent = "";

        // Only lines whose trimmed text starts with the option key are rebuilt. Such a line is
        // split on single spaces, and any token starting with -Dsolr.solr.home is replaced. For
        // example, "JVMARGS=-Xmx512m -Dsolr.solr.home=/old" becomes " JVMARGS=-Xmx512m
        // -Dsolr.solr.home=/new", with a leading space.
        try (BufferedReader br = new BufferedReader(new FileReader(laxFile))) {
            String line;
            String startString = isWindows ? "lax.nl.java.option.additional" : "JVMARGS" ;
            while ((line = br.readLine()) != null) {
                if (line.trim().startsWith(startString)) {
                    String[] splits = line.split(" ");
                    line = "";
                    for (String split: splits) {
                        if (split.startsWith("-Dsolr.solr.home")) {
                            split = "-Dsolr.solr.home=" + solrhome;
                        }
                        line += (" " + split);
                    }
                }
                // Every line, changed or not, is prefixed with a newline. The result therefore
                // starts with an empty line and has no trailing newline.
                finalContent += ("\n" + line);
            }
        }
        // The file is written only after the reader has been closed, and the new content replaces
        // the old content in full.
        java.nio.file.Path path = java.nio.file.Paths.get(laxFile);
        try (BufferedWriter writer = java.nio.file.Files.newBufferedWriter(path)) {
            writer.write(finalContent);
        }
    }

    public synchronized void setSolrBufferSize(int size) {
        this.solrbuffersize = size;
        settings.put("solrbuffersize", new Integer(solrbuffersize));
    }

    public synchronized String getSolrHost() {
        return solrhost;
    }

    public synchronized int getSolrPort() {
        return solrport;
    }

    public synchronized String getSolrWebapp() {
        return solrwebapp;
    }

    public synchronized String getSolrHome() {
        return solrhome;
    }

    public synchronized org.apache.solr.client.solrj.SolrClient getSolrClient() {
        String solrurl = "http://" + solrhost + ":" + solrport + "/" + solrwebapp;
        return coldfusion.tagext.search.SolrUtils.getSolrClient(solrurl);
    }

    public synchronized java.util.Vector<Map> getLanguages() {
        return languages;
    }

    public synchronized int getSolrBufferSize() {
        return solrbuffersize;
    }

    public synchronized void setSolrhttpsport(int port) {
        this.solrhttpsport = port;
        settings.put("solrhttpsport", new Integer(solrhttpsport));
    }

    public synchronized int getSolrhttpsport() {
        return solrhttpsport;
    }

    /**
     * Returns an empty map when the core is unknown. Otherwise it returns string values under
     * NAME, PATH, LANGUAGE (always empty), LASTMODIFIED, DOCCOUNT and SIZE.
     */
    public java.util.Map getCollectionInfo(String name) throws java.io.IOException {
        FastHashtable out = new FastHashtable();
        String solrurl = "http://" + solrhost + ":" + solrport + "/" + solrwebapp;
        org.apache.solr.client.solrj.SolrClient client = coldfusion.tagext.search.SolrUtils.getSolrClient(solrurl);
        CoreAdminResponse res = null;
        try {
            // A failing server call is thrown as an IOException, not taken for a missing core.
            res = CoreAdminRequest.Create.getStatus(name, client);
        } catch (SolrServerException e) {
            throw new java.io.IOException(e);
        }
        if (res != null && res.getCoreStatus(name).get("index") != null) { // Solr answers an unknown name with an empty status
            NamedList<Object> status = res.getCoreStatus(name);
            String corename = (String) status.get("name");
            String directory = (String) status.get("instanceDir");
            SimpleOrderedMap<Object> indexInfo = (SimpleOrderedMap<Object>) status.get("index");
            String lastModified = "";
            if (indexInfo.get("lastModified") != null) {
                lastModified = indexInfo.get("lastModified").toString(); // lastModified may be absent
            }
            // numDocs is cast to Integer, so the status must hold it as an Integer.
            String doccount = Integer.toString(((Integer) indexInfo.get("numDocs")).intValue());
            out.put("NAME", corename);
            out.put("PATH", directory);
            out.put("LANGUAGE", "");
            out.put("LASTMODIFIED", lastModified);
            out.put("DOCCOUNT", doccount);
            // SIZE is in whole kilobytes by integer division; for example, a directory of 5000
            // bytes gives "4".
            out.put("SIZE", Long.toString(coldfusion.tagext.search.Utils.getDirectorySize(new java.io.File(directory)) / 1024));
        }

        return out; 
    }


    /**
     * Asks SolrUtils to create a core with this name at path on the server at the http URL,
     * passing solrhome along.
     */
    public void registerCollection(String name, String path) {
        String solrurl = "http://" + solrhost + ":" + solrport + "/" + solrwebapp;
        coldfusion.tagext.search.SolrUtils.createSolrCore(solrurl, solrhome, name, path);
    }

    /**
     * After super.start, this object is registered with PasswordUtils, so from here on update can
     * run and re-encrypt the password. The settings map is marked unchanged before this object is
     * attached as its listener.
     */
    public void start() throws coldfusion.server.ServiceException {
        super.start();
        // Observe password util.. so as to get updated on factory seed changes.
        coldfusion.util.PasswordUtils.getInstance().addObserver(this);

        settings.setUnchanged();
        settings.setConfigMapListener(this);
    }

    /**
     * Canonicalizes the file and reads it twice: the plain read supplies most keys, and the read
     * with the true flag supplies only password and solrhome. For each key, a stored value
     * overrides the field, and a missing key gets the field's current value put into settings. The
     * host goes through setSolrHost, which also clears the client cache.
     */
    public void load() throws coldfusion.server.ServiceException {
        try {
            this.file = coldfusion.util.Utils.getCanonicalFile(this.file);
            settings = (coldfusion.server.ConfigMap) deserialize(file);
            coldfusion.server.ConfigMap settingsLocal = (coldfusion.server.ConfigMap) deserialize(file, true);
            settings.init(this, "configuration"); // resource bundle prefix
            String value;
            Number port;
            String httpsrequired;
            value = (String) settings.get("solrhost");
            if (value != null) {
                setSolrHost((value));
            } else {
                settings.put("solrhost", solrhost); // default value
            }
            port = (Number) settings.get("solrport");
            if (port != null) {
                solrport = port.intValue();
            } else {
                settings.put("solrport", new Integer(solrport));
            }
            port = (Number) settings.get("solrhttpsport");
            if (port != null) {
                solrhttpsport = port.intValue();
            } else {
                settings.put("solrhttpsport", new Integer(solrhttpsport));
            }

            String un = (java.lang.String) settings.get("username");
            if (un != null) {
                username = un;
            } else {
                settings.put("username", username);
            }
            // If the local read has no password, the field keeps its empty default, and that
            // default is what gets put.
            java.lang.String pass = (java.lang.String) settingsLocal.get("password");
            if (pass != null) { // password is read from the local file
                password = pass;
            }
            settings.put("password", password, false);

            httpsrequired = (String) settings.get("httpsenabled");
            if (httpsrequired != null) {
                httpsenabled = httpsrequired;
            } else {
                settings.put("httpsenabled", httpsenabled);
            }

            value = (String) settings.get("solrwebapp");
            if (value != null) {
                solrwebapp = value;
            } else {
                settings.put("solrwebapp", solrwebapp);
            }

            // As with the password, solrhome comes only from the local read; without it the field
            // keeps its current value.
            value = (String) settingsLocal.get("solrhome");
            if (value != null) {
                solrhome = value;
            }
            settings.put("solrhome", solrhome, false);

            // solrbuffersize
            Number lvalue = (Number) settings.get("solrbuffersize");
            if (lvalue != null) {
                solrbuffersize = lvalue.intValue();
            } else {
                settings.put("solrbuffersize", new Integer(solrbuffersize));
            }
            // The stored Vector itself becomes the languages field, so settings and the field
            // share one object until setLanguage or removeLanguage replaces it.
            java.util.Vector<Map> lang_values = (java.util.Vector<Map>) settings.get("languages");
            if (lang_values != null) {
                this.languages = lang_values;
            }
        } catch (Exception ex) {
            // Any failure, including a ClassCastException from an entry of an unexpected type, is
            // rethrown wrapped in a ServiceException.
            throw new coldfusion.server.ServiceException(ex);
        }
    }

    /**
     * All store overloads end in the four-argument form. broadcast defaults to true, and key,
     * value and oldValue default to null.
     */
    public void store() throws coldfusion.server.ServiceException {
        store(null, null, null, true);
    }

    public void store(boolean broadcast) throws coldfusion.server.ServiceException {
        store(null, null, null, broadcast);
    }

    public void store(Object key, Object value, Object oldValue) throws coldfusion.server.ServiceException {
        store(key, value, oldValue, true);
    }

    public void store(Object key, Object value, Object oldValue, boolean broadcast) throws coldfusion.server.ServiceException {
        // Always writes the whole settings map to the file given in the constructor; the key,
        // value and old value are only passed on to serialize.
        serialize(settings, file, broadcast, key, value, oldValue);
    }

    /**
     * The three comma lists line up by position: key i has type i and formatter i, so solrport
     * pairs with java.lang.Number and NumberFormatter. A new key needs an entry at the same
     * position in all three lists. The map is built once and then reused.
     */
    public Map getResourceBundle() {
        if (rb == null) {
            rb = new java.util.HashMap();
            rb.put("configuration.keys", "solrhost,solrport,solrhttpsport,solrwebapp,solrhome,solrbuffersize,username,password,languages,httpsenabled"); // ordered comma separated keys
            rb.put("configuration.types", "java.lang.String,java.lang.Number,java.lang.Number,java.lang.String,java.lang.String,java.lang.Number,java.lang.String,java.lang.String,java.util.Map,java.lang.String"); // ordered comma separated types          
            rb.put("configuration.formats", "coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.MapFormatter,coldfusion.server.StringFormatter"); // ordered comma separated formatters for common types
        }
        return rb;
    }

    public String getHttpsenabled() {
        return httpsenabled;
    }

    /**
     * Stores the string as given, for example "true" or "false", and does not clear the client
     * cache.
     */
    public void setHttpsEnabled(String isHttpsEnabled) {
        httpsenabled = isHttpsEnabled;
        settings.put("httpsenabled", isHttpsEnabled);
    }

    /**
     * Builds a new map on each call; the password in it is the encrypted form.
     */
    public java.util.Map<String, String> getCredentials() {
        java.util.Map<String, String> credentials = new HashMap<String, String>();
        credentials.put("username", username);
        credentials.put("password", password);

        return credentials;
    }

    /**
     * Reacts only to PasswordUtils notifications that carry a non-empty String. The seed field and
     * SolrUtils are updated first, so reEncryptPassword sees the new seed in the field and the old
     * one as its argument.
     */
    @Override
    public void update(java.util.Observable observable, Object arg) {
        String oldSeed = seed;
        if (observable instanceof coldfusion.util.PasswordUtils && arg != null && arg instanceof String) {
            String seedVal = (String) arg;
            if (seedVal != null && seedVal.length() > 0) {
                seed = seedVal;
                coldfusion.tagext.search.SolrUtils.setSeed(seed);
                if (oldSeed == null) {
                    return; // first time initialization... don't need to reencrypt stored passwords.
                }
                reEncryptPassword(oldSeed);
            }
        }
    }

    /**
     * Returns early when the old and new seeds match ignoring case, and also skips a null or empty
     * password. The stored password is decrypted with the old seed and encrypted again with the
     * new one while holding the settings lock. On any error the failure is logged and the stored
     * password stays as it was.
     */
    private void reEncryptPassword(String oldSeed) {
        if (oldSeed.equalsIgnoreCase(seed)) {
            return;
        }
        coldfusion.server.SecurityService security = coldfusion.server.ServiceFactory.getSecurityService();
        security.authenticateAdmin(); // requires admin

        String oldPassword = getPassword();
        if (oldPassword != null && oldPassword.length() > 0) {
            synchronized (settings) {
                try {
                    String newPassword = coldfusion.util.PasswordUtils.reEncryptWithNewSeed(oldPassword, oldSeed/* old */, seed /* new */);
                    setEncryptedPassword(newPassword); // already encrypted with the new seed
                } catch (Exception e) {
                    coldfusion.log.CFLogs.SERVER_LOG.error(e);
                }
            }

        }
    }

    /**
     * Uses the seed field as it stands, so the result depends on which seed update last delivered.
     */
    private String encryptPassword(String p) {
        return coldfusion.util.PasswordUtils.encryptPassword(p, seed);
    }

    /**
     * Works on the password passed in rather than the stored one. That password is decrypted with
     * oldSeed under the given algorithm and version, then encrypted with the current seed and
     * stored. A null password is skipped, but an empty one is still processed. Errors are logged,
     * and in that case nothing is stored.
     */
    public void reEncryptPasswordForMigration(String password, String oldSeed, String oldAlgoValue, int majorVersion, int minorVersion) {
        coldfusion.server.SecurityService security = coldfusion.server.ServiceFactory.getSecurityService();
        security.authenticateAdmin(); // requires admin

        if (password != null) {
            synchronized (settings) {
                try {
                    password = coldfusion.util.PasswordUtils.reEncryptWithNewSeed(password, oldSeed, seed, oldAlgoValue, majorVersion, minorVersion);
                    setEncryptedPassword(password); // already encrypted with the new seed
                } catch (Exception e) {
                    coldfusion.log.CFLogs.SERVER_LOG.error(e);
                }
            }

        }
    }

    /**
     * Removes only the first entry whose name equals languageName exactly. When none matches,
     * remove(null) leaves the list as it is, but the copy is still put into settings.
     */
    public void removeLanguage(String languageName) {
        languages = new Vector<Map>(languages);
        Map toBeRemoved = null;
        for (int i = 0; i < languages.size(); i++) {
            if (languageName.equals(languages.get(i).get("name"))) {
                toBeRemoved = languages.get(i);
                break;
            }
        }
        languages.remove(toBeRemoved);
        settings.put("languages", languages);
    }

    /**
     * Registers the cores of the old solr.xml with the running Solr. A core is skipped if its name is
     * already in the solr.xml under solrhome or its instanceDir no longer exists.
     */
    public void migrateCollections(String oldMulticorePath) {
        // Both the old solr.xml and template/conf/schema.xml under solrhome must exist, or the
        // matching path exception is thrown before anything is parsed. A parse failure of either
        // solr.xml is logged and turned into SolrMigrationException.
        String newJettyPath = solrhome;
        String SOLRXML = "/solr.xml";
        String NAME = "name";
        String INSTANCEDIR = "instanceDir";
        
        String oldsolrxml = oldMulticorePath + SOLRXML;
        java.io.File newSchema = new java.io.File(newJettyPath + "/template/conf/schema.xml");
        if (!new java.io.File(oldsolrxml).exists()) {
            throw new InvalidOldMulticorePathException(oldsolrxml);
        }
        if (!newSchema.exists()) {
            throw new InvalidJettyPathException(newSchema.getAbsolutePath());
        }
        DocumentBuilderFactory dbf = null;
        Document oldxmldom = null;
        DocumentBuilder db = null;
        Document newxmldom = null;
        try {
            dbf = coldfusion.util.XmlUtils.createSecureDocumentBuilderFactory();
            db = dbf.newDocumentBuilder();
            oldxmldom = db.parse(oldsolrxml);
            newxmldom = db.parse(newJettyPath + SOLRXML);
        } catch (Exception e) {
            coldfusion.log.CFLogs.SERVER_LOG.error(e);
            throw new SolrMigrationException();

        }
        // Every core element in the new solr.xml must carry a name attribute; these names decide
        // which old cores are skipped.
        NodeList newcolslist = newxmldom.getElementsByTagName("core");
        Set<String> newcollections = new HashSet<String>();
        for (int pos = 0; pos < newcolslist.getLength(); pos++) { //fill new collections
            Node node = newcolslist.item(pos);
            String collectionname = node.getAttributes().getNamedItem(NAME).getNodeValue();
            newcollections.add(collectionname);
        }
        // Gather All core attributes and create node.
        Element docEle = oldxmldom.getDocumentElement();
        NodeList nl = docEle.getElementsByTagName("core");
        for (int pos = 0; pos < nl.getLength(); pos++) {
            Node node = nl.item(pos);
            String collectionPath = node.getAttributes().getNamedItem(INSTANCEDIR).getNodeValue();
            String nodename = node.getAttributes().getNamedItem(NAME).getNodeValue();
            // For each remaining old core, the new template schema overwrites its conf/schema.xml.
            // If that copy fails, the error is logged and the core is still registered.
            if (!newcollections.contains(nodename)) {
                if (new java.io.File(collectionPath).exists()) {
                    try {
                        coldfusion.tagext.io.FileUtils.copyFile(newSchema, collectionPath + "/conf/schema.xml");
                    } catch (Exception e) {
                        coldfusion.log.CFLogs.SERVER_LOG.error(e);
                    }
                    registerCollection(nodename, collectionPath); // Solr 9 takes no <cores> in solr.xml
                }
            }
        }
        // The parsed new solr.xml is written back to the same path; a failure there is logged and
        // raised as SolrMigrationException.
        storeDom(newJettyPath + SOLRXML, newxmldom);
    }

    /**
     * Uses a transformer with no stylesheet, so the node is written out as it stands in the DOM.
     */
    private void storeDom(String outpath, Node node) {
        try {
            javax.xml.transform.TransformerFactory factory = coldfusion.util.XmlUtils.getSecureTransformerFactory();
            javax.xml.transform.Transformer transformer = factory.newTransformer();
            javax.xml.transform.Result result = new javax.xml.transform.stream.StreamResult(new java.io.File(outpath));
            javax.xml.transform.Source source = new javax.xml.transform.dom.DOMSource(node);
            transformer.transform(source, result);
        } catch (Exception e) {
            coldfusion.log.CFLogs.SERVER_LOG.error(e);
            throw new SolrMigrationException();
        }
    }

    /**
     * file holds the solr.xml path that was not found.
     */
    public static class InvalidOldMulticorePathException extends coldfusion.runtime.ApplicationException {

        public String file;

        public InvalidOldMulticorePathException(String file) {
            this.file = file;
        }
    }

    /**
     * file holds the solr home directory or schema path that failed the check.
     */
    public static class InvalidJettyPathException extends coldfusion.runtime.ApplicationException {

        public String file;

        public InvalidJettyPathException(String file) {
            this.file = file;
        }
    }

    public static class SolrMigrationException extends coldfusion.runtime.ApplicationException {

    }

    /**
     * instanceof is already false for null, so the result is true only for instances of this class
     * or its subclasses.
     */
    public boolean isSolrServiceInstance(Object obj) {
        if (obj != null && obj instanceof coldfusion.lucene.SolrServiceImpl) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Computed once when the class loads, from whether os.name starts with "windows" in any case;
     * it selects both the launcher file name and the option key.
     */
    private static final boolean isWindows = System.getProperty("os.name").toUpperCase().startsWith("WINDOWS");
}
