package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;

/**
 * What the server knows about the request a thread is running: its page, application and the value
 * being serialized.
 */
public class FusionContext {
   private static final ThreadLocal<FusionContext> CURRENT = new ThreadLocal<>();

   public NeoPageContext pageContext;
   private String applicationName;
   private String pagePath;
   private Object currentSerializedData;

   public FusionContext(String applicationName, String pagePath) {
      this.applicationName = applicationName;
      this.pagePath = pagePath;
   }

   public static FusionContext getCurrent() {
      return CURRENT.get();
   }

   /** Makes ctx the thread's context and gives back the one it had. */
   public static FusionContext setCurrent(FusionContext ctx) {
      FusionContext old = CURRENT.get();
      CURRENT.set(ctx);
      return old;
   }

   public String getApplicationName() {
      return applicationName;
   }

   public String getPagePath() {
      return pagePath;
   }

   public Object getCurrentSerializedData() {
      return currentSerializedData;
   }

   public void setCurrentSerializedData(Object data) {
      currentSerializedData = data;
   }
}
