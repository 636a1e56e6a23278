package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.util.Message;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * The steps shared by the archiving exports: the SMB share, the error report and the report mail.
 */
public final class ArchivingUtils {

	private static final String KEY_PREFIX = "de.galvimex.starface.module.archiving.mail.";

	private ArchivingUtils() {
	}

	/**
	 * @return the directory the share is mounted on; null if it could not be mounted
	 */
	public static String mountSmbShare(IRuntimeEnvironment context, Locale locale, LinkedList<String> errorReport, String host,
			String share, String user, String pass, String smbSec, String transferType) {
		return StringUtils.defaultIfBlank(ExportFunctions.createMount(context, host, share, user, pass, smbSec), null);
	}

	/**
	 * A failure goes into the error report.
	 */
	public static void unmountSmbShare(IRuntimeEnvironment context, String mountDir, Locale locale, LinkedList<String> errorReport) {
		try {
			ExportFunctions.unmountSmbShare(context, mountDir);
		} catch (Exception e) {
			context.getLog().error("Unmounting " + mountDir + " failed", e);
			addErrorReport(locale, Message.getMessage(locale, KEY_PREFIX + "failure.share.disconnect"), errorReport);
			addExceptionToErrorReport(e, errorReport);
		}
	}

	/**
	 * Adds the message with the current time, e.g. "24.12.25, 18:00:00: ...".
	 */
	public static void addErrorReport(Locale locale, String message, List<String> errorReport) {
		errorReport.add(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale).format(new Date()) + ": " + message);
	}

	public static void addExceptionToErrorReport(Exception e, List<String> errorReport) {
		errorReport.add(e.toString());
	}

	/**
	 * Mails the outcome of the export to the address, if one is given: success, or the failure
	 * with the error report. The mail names the target, never the password.
	 */
	public static void sendMail(IRuntimeEnvironment context, Locale locale, String host, String share, String path, String user,
			String pass, String smbSec, String transferType, String dataName, List<String> errorReport, String email,
			Boolean mailBrandingFlag) {
		if (StringUtils.isBlank(email)) {
			return;
		}
		String target = "smb".equals(transferType) ? "//" + host + "/" + share + "/" + StringUtils.defaultString(path)
				: transferType + "://" + user + "@" + host + "/" + StringUtils.defaultString(path);
		boolean failed = !errorReport.isEmpty();
		String subject = Message.getMessage(locale, KEY_PREFIX + (failed ? "subject.text.fail" : "subject.text.success"), new Object[] {dataName});
		String text = Message.getMessage(locale, KEY_PREFIX + (failed ? "text.fail" : "text.success"),
				new Object[] {dataName, target, String.join("\n", errorReport)});
		try {
			if (!ExportFunctions.sendEMail(context, subject, text, email, Boolean.TRUE.equals(mailBrandingFlag))) {
				context.getLog().error("The report mail to " + email + " could not be sent");
			}
		} catch (Exception e) {
			context.getLog().error("The report mail to " + email + " could not be sent", e);
		}
	}
}
