/*
 * Mail spooler variant that keeps its own copies of the config file and root directory, calls
 * setEnableWatch(false) when built, and registers with the PasswordUtils singleton as an observer
 * when started.
 */
package coldfusion.mail.mod;

import coldfusion.server.ServiceException;
import coldfusion.util.PasswordUtils;

import java.io.File;

public class CLIMailSpooler extends MailSpooler
{
    private File configfile = null;

    private String rootdir = null;

    public CLIMailSpooler(final File cfgfile, final String root) {
        super(cfgfile, root);
        this.configfile = cfgfile;
        this.rootdir = root;
        this.setEnableWatch(false);
    }

    public void start() throws ServiceException {
        super.start();
        PasswordUtils.getInstance().addObserver(this);
    }
}
