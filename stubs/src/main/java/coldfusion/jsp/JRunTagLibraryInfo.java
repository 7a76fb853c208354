// Stand-in for the CFML engine's JSP tag library (read from its tag library descriptors there):
// here it holds no descriptors, and a tag's handler class is loaded by the name its TagInfo gives.
package coldfusion.jsp;

import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

public class JRunTagLibraryInfo extends TagLibraryInfo {
   public JRunTagLibraryInfo(String prefix, String uri) {
      super(prefix, uri);
      tags = new TagInfo[0];
   }

   public TagLibraryInfo[] getTagLibraryInfos() {
      return new TagLibraryInfo[] {this};
   }

   public static Class getTagClass(TagInfo tagInfo) throws ClassNotFoundException {
      return Class.forName(tagInfo.getTagClassName(), false, Thread.currentThread().getContextClassLoader());
   }
}
