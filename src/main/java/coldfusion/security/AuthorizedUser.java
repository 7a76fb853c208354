/*
 * Holds a user record taken from a settings map and translates between sandbox permission entries
 * and flat lists of enabled datasources and file permissions. The constructor copies the map's
 * fields, and when asked it expands the sandboxes into enabledds and filepermissions.
 * getAuthorizedFolders and getAuthorizedDatasources ask the security service whether sandbox
 * security is on; when it is off they return null and the full datasource map. constructSandbox
 * goes the other way and builds CLASS, TARGET and ACTION structs from the flat lists.
 */
package coldfusion.security;

import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.vfs.VFSFileFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthorizedUser {
  /**
   * Class names used to pick sandbox entries for files and for datasources.
   */
  private static final String FILE_PERMISSION_KLASS = "java.io.FilePermission";
  private static final String DATA_SOURCE_PERMISSION_KLASS = "coldfusion.sql.DataSourcePermission";
  /**
   * A "*" target stands for every datasource.
   */
  private static final String WILDCARD_STAR = "*";
  private static final String ACTION = "ACTION";
  private static final String TARGET = "TARGET";
  private static final String KLASS = "CLASS";
  private static final String FILENAME = "FILENAME";
  
  public String username;
  public String password;
  public String description;
  public String salt;
  /**
   * Filled only when the constructor is called with detailSandboxes set.
   */
  public List<String> enabledds = new ArrayList<String>();
  /**
   * Each struct holds FILENAME, with '<' and '>' escaped as HTML entities, and ACTION.
   */
  public List<Struct> filepermissions = new ArrayList<Struct>();
  public List sandboxes = new ArrayList();
  public List roles;
  public List exposedServices;
  public boolean isLdap;
  public boolean isSaml;
  public boolean isGroup;
  private static final String WILDCARD = "<<ALL FILES>>";
  
  /**
   * The username, isLdap, isSaml and isGroup keys are required; a missing username or a null flag
   * throws while unboxing or calling toString.
   */
  public AuthorizedUser(Map user, boolean detailSandboxes) {
    this.username = user.get("username").toString();
    this.isLdap = (Boolean)user.get("isLdap");
    this.isSaml = (Boolean)user.get("isSaml");
    this.isGroup = (Boolean)user.get("isGroup");

    // An empty or null password leaves the field null.
    if (user.containsKey("password") && user.get("password") != null && !user.get("password").toString().isEmpty()) {
      this.password = user.get("password").toString();
    }
    if (user.containsKey("description")) {
      this.description = user.get("description").toString();
    }
    if (user.containsKey("salt") && user.get("salt")!=null) {
      this.salt = user.get("salt").toString();
    }
    if (user.get("sandboxes") != null) {
      // The sandbox list and the role and service lists are shallow-copied into new ArrayLists.
      // The details step runs after the sandboxes are set because it reads the field.
      this.sandboxes = new ArrayList((List)user.get("sandboxes"));
      if (detailSandboxes) {
        getDetailsFromSandbox();
      }
    }
    if (user.get("roles") != null) {
      this.roles = new ArrayList((List)user.get("roles"));
    } 
    if (user.get("exposedServices") != null) {
      this.exposedServices = new ArrayList((List)user.get("exposedServices"));
    } 
  }

  /**
   * Returns null, not an empty set, when sandbox security is off, so callers must handle the two
   * cases apart.
   */
  public SandBoxFolderPermissions getAuthorizedFolders() {
    if (!ServiceFactory.getSecurityService().isSandboxSecurityEnabled()) {
      return null;
    }
    SandBoxFolderPermissions folders = new SandBoxFolderPermissions();
    if (sandboxes != null) {
      folders.add(sandboxes);
    }
    return folders;
  }

  /**
   * When sandbox security is off, all datasources are returned. Otherwise the result keeps only
   * the datasources named by sandbox targets. Example: targets "a" and "zz" with datasources a and
   * b give {a}, and any "*" target returns the full map at once.
   */
  public Map getAuthorizedDatasources() {
    Map allDbs = ServiceFactory.getDataSourceService().getDatasources();
    if (!ServiceFactory.getSecurityService().isSandboxSecurityEnabled()) {
      return allDbs;
    }
    Map allowedDbs = new HashMap();

    if (sandboxes != null) {
      List securityDbs = SandBoxHelper.findSecuritySettings(this.sandboxes, DATA_SOURCE_PERMISSION_KLASS);

      for (int j = 0; j < securityDbs.size(); j++) {
        String tmpTarget = (String)((Map)securityDbs.get(j)).get(TARGET);

        if (tmpTarget != null) {
          if (tmpTarget.equals(WILDCARD_STAR)) {
            return allDbs;
          } else if (allDbs.containsKey(tmpTarget)) {
            allowedDbs.put(tmpTarget, allDbs.get(tmpTarget));
          }
        }
      }
    }

    return allowedDbs;
  }

  /**
   * Datasource targets are added in order until a "*", which is added and ends the loop. Example:
   * targets "a" and "*" give ["a", "*"]. Targets that are not existing datasources are skipped.
   */
  private void getDetailsFromSandbox() {
    Map allDbs = ServiceFactory.getDataSourceService().getDatasources();
    List securityDbs = SandBoxHelper.findSecuritySettings(sandboxes, DATA_SOURCE_PERMISSION_KLASS);

    for (int j = 0; j < securityDbs.size(); j++) {
      String tmpTarget = (String)((Map)securityDbs.get(j)).get(TARGET);
      if (tmpTarget != null) {
        if (tmpTarget.equals(WILDCARD_STAR)) {
          this.enabledds.add(WILDCARD_STAR);
          break;
        }

        if (allDbs.containsKey(tmpTarget)) {
          this.enabledds.add(tmpTarget);
        }
      }
    } 
    
    List folders = SandBoxHelper.findSecuritySettings(sandboxes, FILE_PERMISSION_KLASS);
    for (int i = 0; i < folders.size(); i++) {
      Map folder = (Map)folders.get(i);
      // A file entry with an empty target is skipped.
      String target = folder.get(TARGET).toString();

      if (target != null && target.length() > 0) {
        Struct file = new Struct();
        // Example: "<<ALL FILES>>" is stored as "&lt;&lt;ALL FILES&gt;&gt;".
        target = target.replace("<", "&lt;");
        target = target.replace(">", "&gt;");
        file.put(FILENAME, target);
        file.put(ACTION, folder.get(ACTION).toString());
        this.filepermissions.add(file);
      } 
    } 
  }

  /**
   * Builds permission structs that a sandbox list can hold. If enabledDs contains "*", a single
   * wildcard datasource permission stands in for all of them and other names are ignored;
   * otherwise names that are not current datasources are dropped.
   */
  protected static List constructSandbox(List<String> enabledDs, List<Struct> filePermissions) {
    Map allDbs = ServiceFactory.getDataSourceService().getDatasources();
    List grantedSandbox = new ArrayList();
    
    if (enabledDs != null && enabledDs.size() > 0) {
      if (enabledDs.contains(WILDCARD_STAR)) {
        Struct dsPermission = new Struct();
        dsPermission.put(KLASS, DATA_SOURCE_PERMISSION_KLASS);
        dsPermission.put(TARGET, WILDCARD_STAR);
        // Datasource permissions carry an empty action.
        dsPermission.put(ACTION, "");
        grantedSandbox.add(dsPermission);

      } else {
        for (String dsn : enabledDs) {
          if (allDbs.containsKey(dsn)) {
            Struct dsPermission = new Struct();
            dsPermission.put(KLASS, DATA_SOURCE_PERMISSION_KLASS);
            dsPermission.put(TARGET, dsn);
            dsPermission.put(ACTION, "");
            grantedSandbox.add(dsPermission);
          } 
        } 
      } 
    }

    if (filePermissions != null && filePermissions.size() > 0) {
      for (Struct fileObj : filePermissions) {
        if (fileObj != null) {
          String fname = (String)fileObj.get(FILENAME);

          // File entries with an empty FILENAME are skipped, and FILENAME must be a String because
          // of the cast.
          if (fname.length() > 0) {
            String actions = (String)fileObj.get(ACTION);
            // Paths that VFSFileFactory reports as virtual files get no file permission.
            boolean isVFile = VFSFileFactory.checkIfVFile(fname);
            if (!isVFile) {
              Struct filePermission = new Struct();
              filePermission.put(KLASS, FILE_PERMISSION_KLASS);
              filePermission.put(TARGET, fname);
              filePermission.put(ACTION, actions);
              grantedSandbox.add(filePermission);
            } 
          } 
        } 
      } 
    }
    return grantedSandbox;
  }
}
