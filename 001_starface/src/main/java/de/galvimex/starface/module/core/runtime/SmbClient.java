/*
 * Mounts and unmounts SMB shares through SmbShare and turns every failure into a log entry with a
 * null or false result, so no exception reaches the caller. Both methods accept a null logger and
 * then write to the class logger instead.
 */
package de.galvimex.starface.module.core.runtime;

import de.galvimex.starface.db.backup.SmbShare;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SmbClient {

  private static final Logger classLog = LogManager.getLogger(SmbClient.class);
  
  public static File mount(String instanceId, String host, String shareName, String userName, String password, String smbSec, Logger log) {
    log = checkAndGetLog(log);
    // A blank instance id stops the call before any share is built, with null as the result.
    if (StringUtils.isBlank(instanceId)) {
      log.error("InstanceId cannot be empty");
      return null;
    }
    try {
      
      // Any exception from building or mounting the share is caught below, so a caller sees either
      // the mount directory or null.
      SmbShare ss = SmbShare.buildShareFromValues(host, shareName, userName, password, smbSec);
      ss.mount();
      return ss.getMountDir();

    } catch (Exception e) {
      log.error("SMB mount failed", e);
    }
    return null;
  }
  
  public static boolean unmount(File mountPoint, Logger log) {
    log = checkAndGetLog(log);
    try {
      // If umount throws, the folder is left in place and false is returned.
      SmbShare.umount(mountPoint);
      mountPoint.delete(); // delete the folder once it has been unmounted
      return true;
    } catch (Exception e) {
      log.warn("Failed to umount " + mountPoint.getAbsolutePath(), e);
    }
    return false;
  }

  private static Logger checkAndGetLog(Logger log) {
    if (log == null) {
      log = classLog;
    }
    return log;
  }
}
