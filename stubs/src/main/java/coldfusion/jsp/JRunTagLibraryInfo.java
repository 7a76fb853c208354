// Stand-in for the CFML engine's JSP tag library (read from its tag library descriptors there):
// here tags are added by name, handler class and attributes, and a tag's handler class is loaded
// through the library that holds the tag.
package coldfusion.jsp;

import java.util.Arrays;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

public class JRunTagLibraryInfo extends TagLibraryInfo {
   public JRunTagLibraryInfo(String prefix, String uri) {
      super(prefix, uri);
      tags = new TagInfo[0];
   }

   public TagInfo addTag(String name, String handlerClass, TagAttributeInfo... attributes) {
      TagInfo tag = new TagInfo(name, handlerClass, TagInfo.BODY_CONTENT_JSP, null, this, null, attributes);
      tags = Arrays.copyOf(tags, tags.length + 1);
      tags[tags.length - 1] = tag;
      return tag;
   }

   public TagLibraryInfo[] getTagLibraryInfos() {
      return new TagLibraryInfo[] {this};
   }

   public static Class getTagClass(TagInfo tagInfo) throws ClassNotFoundException {
      TagInfo tag = tagInfo.getTagLibrary().getTag(tagInfo.getTagName());
      if (tag == null) {
         throw new ClassNotFoundException(tagInfo.getTagName());
      }
      return Class.forName(tag.getTagClassName(), false, Thread.currentThread().getContextClassLoader());
   }
}
