package coldfusion.monitor.beans;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attributes of a tag or function call as the request monitor records them.
 */
public class TagAttributeList {
   /**
    * Insertion order is kept; adding a name again replaces its value but keeps its first position.
    */
   private final Map<String, Object> attributes = new LinkedHashMap<>();

   public static TagAttributeList getInstance(String name, Object value) {
      return new TagAttributeList().addTagAttribute(name, value);
   }

   public TagAttributeList addTagAttribute(String name, Object value) {
      attributes.put(name, value);
      return this;
   }

   /**
    * The live map, not a copy: changes by callers show here.
    */
   public Map<String, Object> getTagAttributes() {
      return attributes;
   }
}
