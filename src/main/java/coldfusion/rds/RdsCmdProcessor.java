/*
 * Base of RDS command handlers: processCmd reads arguments from the RdsRequest and writes the
 * reply to the RdsResponse.
 */
package coldfusion.rds;

import coldfusion.security.AuthorizedUser;

import java.io.IOException;

import javax.servlet.ServletException;

/** One command of an {@link RdsCmdProcessorCompositeServlet}. */
public abstract class RdsCmdProcessor {
   public abstract void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user)
         throws ServletException, IOException;
}
