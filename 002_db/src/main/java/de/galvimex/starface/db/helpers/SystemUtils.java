package de.galvimex.starface.db.helpers;

import java.io.File;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * System utilities.
 */
public class SystemUtils {

    private static final Logger log = LogManager.getLogger(SystemUtils.class);

    /**
     * Fallback installation path, used when the classpath root can't be resolved.
     */
    private static File webAppRootDir = new File("/opt/tomcat/webapps/localhost/starface/");

    static {
        // Derive the root path from the classpath root.
        URL url = SystemUtils.class.getClassLoader().getResource("/");
        // getResource("/") may return null depending on the class loader; the fallback path is
        // then kept.
        if (null != url) {
            // When the classpath root is WEB-INF/classes/, two parent steps reach the webapp root.
            // Example: .../starface/WEB-INF/classes/ becomes .../starface.
            SystemUtils.webAppRootDir = new File(url.getFile()).getParentFile().getParentFile();
        }
    }

    /**
     * @return {@link File} the {@link File} for webapp's root directory
     *         (e.g.: /opt/tomcat/webapps/starface/)
     */
    public static File getWebAppRootDir() {
        return webAppRootDir;
    }

    /**
     * @return {@link File} the {@link File} for webapp's WEB-INF directory
     *         (e.g.: /opt/tomcat/webapps/starface/WEB-INF/)
     */
    public static File getWebInfDir() {
        return new File(getWebAppRootDir(), "WEB-INF");
    }
}
