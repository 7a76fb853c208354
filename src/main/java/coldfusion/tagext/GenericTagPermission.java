package coldfusion.tagext;

import java.security.BasicPermission;

/**
 * The permission to use a tag (by its name) in a sandboxed page.
 */
public class GenericTagPermission extends BasicPermission {
   /**
    * The tag name is the permission name, for example "cfdocument".
    */
   public GenericTagPermission(String tagName) {
      super(tagName);
   }
}
