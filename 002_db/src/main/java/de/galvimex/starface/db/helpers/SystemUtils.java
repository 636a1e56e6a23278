package de.galvimex.starface.db.helpers;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * System utilities.
 */
public class SystemUtils {

    private static final Logger log = LogManager.getLogger(SystemUtils.class);

    /**
     * Where the public keys of the module vendors are kept.
     */
    public static final File MODULE_KEY_DIR = new File("/var/starface/module/keys");

    /**
     * Asterisk's music on hold; each group has a subdirectory named like the group.
     */
    public static final File MOH_DIR = new File("/var/lib/asterisk/moh");

    /**
     * The system user Asterisk runs as.
     */
    private static final String ASTERISK_USER = "asterisk";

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

    /**
     * Creates {@link #MODULE_KEY_DIR} if it does not exist. A failure is logged.
     */
    public static void createModuleKeyDir() {
        try {
            Files.createDirectories(MODULE_KEY_DIR.toPath());
        } catch (IOException e) {
            log.error("Cannot create " + MODULE_KEY_DIR, e);
        }
    }

    /**
     * Creates the directory, with missing parents, and hands it to the Asterisk user, so that
     * Asterisk can write into it. Where there is no such user, the directory keeps the owner of
     * this process. Failures are logged; the caller checks that the directory exists.
     */
    public static void createDirectoryForAsteriskIfNotExist(String directory) {
        Path dir = new File(directory).toPath();
        if (Files.isDirectory(dir)) {
            return;
        }
        try {
            Files.createDirectories(dir);
            UserPrincipal asterisk = dir.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(ASTERISK_USER);
            Files.setOwner(dir, asterisk);
        } catch (UserPrincipalNotFoundException e) {
            log.debug("No user " + ASTERISK_USER + "; " + directory + " keeps its owner");
        } catch (IOException e) {
            log.error("Cannot create " + directory, e);
        }
    }

    /**
     * @return the music on hold files of the group by file name order, numbered from 0; empty if
     *         the group has no directory
     */
    public static Map<Integer, String> getMohFilesForGroup(String groupName) {
        Map<Integer, String> ret = new LinkedHashMap<>();
        File[] files = new File(MOH_DIR, groupName).listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                ret.put(ret.size(), file.getName());
            }
        }
        return ret;
    }
}
