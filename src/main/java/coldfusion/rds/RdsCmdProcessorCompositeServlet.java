package coldfusion.rds;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/** An RDS servlet that hands each command to the processor registered under its name in {@link #doInit()}. */
public abstract class RdsCmdProcessorCompositeServlet extends RdsServlet {
   private static final long serialVersionUID = 1;
   private final Map<String, RdsCmdProcessor> processors = new HashMap<>();

   @Override
   public void init(ServletConfig config) throws ServletException {
      super.init(config);
      // Runs after super.init so processors can be built with the servlet config in place.
      doInit();
   }

   /** Registers the command processors. */
   public void doInit() throws ServletException {
   }

   protected void addCmdProcessor(String name, RdsCmdProcessor processor) {
      // A second registration under the same name replaces the first.
      processors.put(name, processor);
   }

   /** The processor registered under this name, or null. */
   protected RdsCmdProcessor getCmdProcessor(String name) {
      return processors.get(name);
   }
}
