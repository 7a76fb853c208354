/*
 * Publishes a DocumentServiceImpl under the DocumentService interface name when the bundle starts,
 * built from neo-document.xml, watermark.png and the server root directory. It keeps the
 * registration so stop can hand it to FelixUtil.stopBundle.
 */
package coldfusion.document.module;

import coldfusion.document.DocumentServiceImpl;
import coldfusion.server.CFService;
import coldfusion.server.DocumentService;
import coldfusion.server.felix.FelixUtil;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/*
 * OSGi bundle activator for the Document bundle.
 */
public class Activator implements BundleActivator {

    private ServiceRegistration serviceReg;

    @Override
    public void start(BundleContext context) {
        File config = CFService.getFile("neo-document.xml");
        File wmimagefile = CFService.getFile("watermark.png");
        // If building the service throws, the error is only printed, so serviceReg stays null and
        // stop receives null.
        try {
            serviceReg = context.registerService(DocumentService.class.getName(), new DocumentServiceImpl(config, wmimagefile, CFService._rootdir), null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop(BundleContext context) {
        FelixUtil.stopBundle("document",context,serviceReg);
    }

}
