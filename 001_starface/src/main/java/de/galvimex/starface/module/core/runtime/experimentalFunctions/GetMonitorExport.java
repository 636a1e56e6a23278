/*
 * Exports monitor call-detail data to a CSV file and then sends a report mail about the run. For
 * "smb" it mounts the share and writes the CSV straight onto it. For "sftp" it writes the CSV into
 * a temporary directory and hands StatisticsBO a location bean with the remote host and
 * credentials. Both branches write records up to endTime, then call
 * deleteOldMonitorWithoutDbConnect for the same location. Failures are logged and collected in
 * errorReport, which sendMail receives at the end.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.starface.bo.BusinessObjects;
import de.starface.bo.statistics.actions.StatisticsBO;
import de.galvimex.starface.db.backup.BackupLocationBean;
import de.galvimex.starface.filters.i18nFilter;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.functions.io.FileFunction;
import de.galvimex.starface.util.Message;

import java.io.File;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

@Function(description = "Exports Monitor Files", visibility = Visibility.Private)
public class GetMonitorExport extends FileFunction
{
	@InputVar(label = "EMAIL", description = "Error E-Mail Adress.", type = VariableType.STRING)
	public String inp_email;
	@InputVar(label = "TRANSFER_TYPE", description = "Transfer Type.", type = VariableType.STRING)
	public String transfer_type;
	@InputVar(label = "SMB_USER", description = "Samba User.", type = VariableType.STRING)
	public String smb_user;
	@InputVar(label = "SMB_PASS", description = "Samba Password.", type = VariableType.STRING)
	public String smb_pass;
	@InputVar(label = "SMB_HOST", description = "Samba HOST.", type = VariableType.STRING)
	public String smb_host;
	@InputVar(label = "SMB_SHARE", description = "Samba SHARE.", type = VariableType.STRING)
	public String smb_share;
	@InputVar(label = "SMB_PATH", description = "Samba PATH.", type = VariableType.STRING)
	public String smb_path;
	@InputVar(label = "SMB_SEC", description = "Samba SECURITY.", type = VariableType.STRING)
	public String smb_sec;
	@InputVar(label = "timeStamp", description = "Time Stamp Directory.", type = VariableType.STRING)
	public String smb_timeStampDirectory;
	@InputVar(label = "endTime", description = "Database Type.", type = VariableType.DATE_TIME)
	public long endTime;
	@InputVar(label="DatabaseHost", description="Database Host.", type = VariableType.STRING)
	public String dbhost;
	@InputVar(label="DatabaseName", description="Database Name.", type = VariableType.STRING)
	public String dbname;
	@InputVar(label="DatabaseUserName", description="User Name.", type = VariableType.STRING)
	public String dbuser;
	@InputVar(label="DatabasePassword", description="User Password.", type = VariableType.STRING)
	public String dbpassword;
	@InputVar(label = "HTML email", description = "Send email as HTML.",type=VariableType.BOOLEAN)
	public Boolean mailBrandingFlag;

	/**
	 * Set per run by initializeComponents, so execute must call it first; the ArchivingUtils
	 * helpers append to the same errorReport list.
	 */
	private IRuntimeEnvironment context;
	private LinkedList<String> errorReport;
	private Locale locale;

	/**
	 * A fresh list keeps messages from an earlier run on this instance out of the new mail, and a
	 * null mailBrandingFlag becomes false before sendMail needs it.
	 */
	private void initializeComponents(IRuntimeEnvironment c) {
		if (mailBrandingFlag == null){
			mailBrandingFlag = Boolean.FALSE;
		}
		context = c;
		errorReport = new LinkedList<String>();
		locale = i18nFilter.getLocale();
	}

	public void execute(IRuntimeEnvironment con) {

		initializeComponents(con);

		String dataName = Message.getMessage(locale, "de.galvimex.starface.module.archiving.mail.dataname.monitoring");
		context.getLog().debug(Message.getMessage(locale, "de.galvimex.starface.module.archiving.mail.info.export.start", new Object[]{dataName}));

		// Only "smb" and "sftp" are handled; any other value skips both branches, and the mail is
		// still sent with an empty error list.
		if (transfer_type.equals("smb")) {
			// Get Monitor files to samba server
			String mountDir = null;
			try {
				mountDir = ArchivingUtils.mountSmbShare(context, locale, errorReport, smb_host, smb_share, smb_user, smb_pass, smb_sec, transfer_type);

				if (mountDir != null) {
					// Write files to samba server
					String csvFileString = mountDir + "/" + smb_path + smb_timeStampDirectory + "/exportMonitor.csv";
					File csvFile = createNewFile(context, csvFileString);

					BackupLocationBean locationBean = new BackupLocationBean();
					locationBean.setType(BackupLocationBean.Type.SMB);
					locationBean.setPath(mountDir + "/" + smb_path + smb_timeStampDirectory);

					StatisticsBO statisticsBO = context.provider().fetch(BusinessObjects.class).getStatisticsBO();
					statisticsBO.writeCdrToCsv(endTime, 0, csvFile, StatisticsBO.CdrDataType.MONITOR, locationBean, true);
					// Runs only after writeCdrToCsv returns; if the write throws, control jumps to
					// the catch block and nothing is deleted.
					statisticsBO.deleteOldMonitorWithoutDbConnect(endTime, locationBean);
				} else {
					// A null mount directory without an exception is recorded as a connection
					// failure in the report instead of being thrown.
					ArchivingUtils.addErrorReport(locale, Message.getMessage(locale, "de.galvimex.starface.module.archiving.mail.failure.share.connect"), errorReport);
				}
			} catch (Exception e) {
				context.getLog().error(Message.getMessage(locale, "de.galvimex.starface.module.archiving.mail.subject.text.fail", new Object[]{dataName}), e);
				ArchivingUtils.addExceptionToErrorReport(e, errorReport);
			} finally {
				// umount the samba mountpoint
				if (StringUtils.isNotBlank(mountDir)) {
					// Runs after both success and failure, so an exception does not leave the
					// share mounted.
					ArchivingUtils.unmountSmbShare(context, mountDir, locale, errorReport);
				}
			}
		} else if (transfer_type.equals("sftp")){
			// Write export to sftp
			File directory = null;
			try {
				// Milliseconds make the temp folder name distinct per run, e.g.
				// monitorArchiv_12345 under the system temp directory.
				long date = Calendar.getInstance().getTimeInMillis();
				File tmpDir = FileUtils.getTempDirectory();
				String path = tmpDir.getAbsolutePath() + File.separatorChar + "monitorArchiv_" + date;
				directory = new File(path);
				// forceMkdir creates missing parents and throws if it cannot, which lands in the
				// catch block.
				FileUtils.forceMkdir(directory);
				// Write files to temp folder
				String csvFileString = directory.getAbsolutePath() + "/exportMonitor.csv";
				File csvFile = createNewFile(context, csvFileString);

				BackupLocationBean locationBean = new BackupLocationBean();
				// In this branch the CSV stays local, and the remote host, path and credentials
				// reach StatisticsBO only through this bean.
				locationBean.setType(BackupLocationBean.Type.SFTP);
				locationBean.setHost(smb_host);
				locationBean.setPath(smb_path + smb_timeStampDirectory);
				locationBean.setUser(smb_user);
				locationBean.setPass(smb_pass);

				StatisticsBO statisticsBO = context.provider().fetch(BusinessObjects.class).getStatisticsBO();
				statisticsBO.writeCdrToCsv(endTime, 0, csvFile, StatisticsBO.CdrDataType.MONITOR, locationBean, true);
				statisticsBO.deleteOldMonitorWithoutDbConnect(endTime, locationBean);
			} catch (Exception e) {
				context.getLog().error(Message.getMessage(locale, "de.galvimex.starface.module.archiving.mail.subject.text.fail", new Object[]{dataName}), e);
				ArchivingUtils.addExceptionToErrorReport(e, errorReport);
			} finally {
				// deleteQuietly accepts the null left when directory creation never ran, and
				// otherwise removes the temp CSV together with its folder.
				FileUtils.deleteQuietly(directory);
			}
		}

		// send the report mail
		ArchivingUtils.sendMail(context, locale, smb_host, smb_share, smb_path, smb_user, smb_pass, smb_sec, transfer_type, dataName, errorReport, inp_email, mailBrandingFlag);

		context.getLog().debug(Message.getMessage(locale, "de.galvimex.starface.module.archiving.mail.info.export.end", new Object[]{dataName}));
	}
}
