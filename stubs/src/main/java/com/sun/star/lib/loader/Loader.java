// Stand-in for the LibreOffice SDK bootstrap loader: a class loader over the office's Java UNO jars.
package com.sun.star.lib.loader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public final class Loader {
    private static ClassLoader loader;

    /** A loader over the UNO jars of the office at {@code unopath} and the Debian UNO jar folders. */
    public static synchronized ClassLoader getCustomLoader() {
        if (loader == null) {
            List<URL> urls = new ArrayList<>();
            String unopath = System.getProperty("com.sun.star.lib.loader.unopath");
            for (String dir : new String[] {unopath == null ? null : unopath + "/program/classes", unopath == null ? null : unopath + "/classes", "/usr/share/java", "/usr/lib/libreoffice/program/classes"}) {
                File[] jars = dir == null ? null : new File(dir).listFiles((d, n) -> n.matches("(juh|jurt|ridl|unoil|libreoffice|java_uno)\\.jar"));
                for (File f : jars == null ? new File[0] : jars) {
                    try {
                        urls.add(f.toURI().toURL());
                    } catch (Exception e) {
                        // left out
                    }
                }
            }
            loader = new URLClassLoader(urls.toArray(new URL[0]), Loader.class.getClassLoader());
        }
        return loader;
    }
}
