/*
 * Writes the call detail records up to endTime into a CSV file named exportCdr.csv and reports the
 * outcome by mail. execute first sets up shared state, then picks one of two paths by
 * transfer_type. For "smb" it mounts a share, writes the file there and unmounts the share again.
 * For "sftp" it writes the file into a fresh local temp directory and passes the SFTP target to
 * the statistics object in a BackupLocationBean. Failures in either path are logged and added to
 * errorReport instead of being thrown, and the mail with that report is sent afterwards.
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

@Function(
	description = "Exports CDR Lists to an CSV File",
	visibility = Visibility.Private)
public class GetCsvfromCdr extends FileFunction {

    // Input
    @InputVar(
         label = "EMAIL",
         description = "Error E-Mail Adress.", 
         type = VariableType.STRING)
    public String inp_email;
    
    @InputVar(
        label = "TRANSFER_TYPE",
        description = "Transfer Type.", 
        type = VariableType.STRING)
    public String transfer_type;
    
    @InputVar(
        label = "SMB_USER",
        description = "Samba User.", 
        type = VariableType.STRING)
    public String smb_user;
    
    @InputVar(
        label = "SMB_PASS",
        description = "Samba Password.", 
        type = VariableType.STRING)
    public String smb_pass;
	    
    @InputVar(
        label = "SMB_HOST",
        description = "Samba HOST.", 
        type = VariableType.STRING)	  
    public String smb_host;
    
    @InputVar(
        label = "SMB_SHARE",
        description = "Samba SHARE.", 
        type = VariableType.STRING)
    public String smb_share;
	 
    @InputVar(
        label = "SMB_PATH",
        description = "Samba PATH.", 
        type = VariableType.STRING)
    public String smb_path;
    
    @InputVar(
        label = "SMB_SEC",
        description = "Samba SECURITY.", 
        type = VariableType.STRING)
    public String smb_sec;
		
    @InputVar(
        label = "timeStamp",
        description = "Time Stamp Directory.", 
        type = VariableType.STRING)
    public String smb_timeStampDirectory;		
    
	    @InputVar(
	        label = "endTime",
	        description = "Database Type.", 
	        type = VariableType.DATE_TIME)
    public long endTime;
    
    @InputVar(
        label = "DatabaseHost",
        description = "Database Host.", 
        type = VariableType.STRING)
    public String dbhost;
    
    @InputVar(
        label = "DatabaseName",
        description = "Database Name.", 
        type = VariableType.STRING)
    public String dbname;
	  
    @InputVar(
        label = "DatabaseUserName",
        description = "User Name.", 
        type = VariableType.STRING)
    public String dbuser;
    
    @InputVar(
        label = "DatabasePassword",
        description = "User Password.", 
        type = VariableType.STRING)
    public String dbpassword;
	
    /**
     * A null value is replaced with false in initializeComponents before it reaches sendMail.
     */
    @InputVar(
			label="HTML email",
			description = "Send email as HTML.",
			type = VariableType.BOOLEAN)
	public Boolean mailBrandingFlag;
	
	// classes used
	private IRuntimeEnvironment context;
	/**
	 * Collects failure messages from mounting, unmounting and the exception handlers; sendMail
	 * receives it at the end of execute.
	 */
	private LinkedList<String> errorReport;
	/**
	 * Taken from i18nFilter and used for every message lookup, and also passed on to the archiving
	 * helpers.
	 */
	private Locale locale;
	
	// initialize needed components
	private void initializeComponents(IRuntimeEnvironment c)
	{
		if (mailBrandingFlag == null)
		{
			mailBrandingFlag = false;
		}
		// init context here
		this.context = c;

		// init error Report here
		errorReport = new LinkedList<String>();

		// set locale here
		this.locale = i18nFilter.getLocale();
	
	}
	
    /**
     * initializeComponents must run first because every later step reads context, locale or
     * errorReport.
     */
    @Override
    public void execute(IRuntimeEnvironment con)
    {
            
	    // init all components
    	initializeComponents(con);
	 
    	String dataName = de.galvimex.starface.util.Message.getMessage(this.locale, "de.galvimex.starface.module.archiving.mail.dataname.cdr");
    	
	    context.getLog().debug(de.galvimex.starface.util.Message.getMessage(this.locale, "de.galvimex.starface.module.archiving.mail.info.export.start", new Object[] {dataName}));
	    
		// Only the exact lower-case values "smb" and "sftp" trigger an export; any other value
		// goes straight to the mail with an empty error report.
		if (transfer_type.equals("smb"))
		{

			String mountDir = null;

			try
			{
				// mount smb share
				mountDir = ArchivingUtils.mountSmbShare(context, locale, errorReport, smb_host, smb_share,
						smb_user, smb_pass, smb_sec, transfer_type);

				// check if mount was successful
				if (mountDir != null)
				{

					// smb_path is joined to the timestamp directory with no separator, so it has
					// to end in one. For example, mount /mnt/a, path cdr/ and directory run1 give
					// /mnt/a/cdr/run1/exportCdr.csv.
					String csvFileString = mountDir + "/" + smb_path + smb_timeStampDirectory + "/" + "exportCdr.csv";

					File csvFile = createNewFile(context, csvFileString);

					BackupLocationBean locationBean = new BackupLocationBean();

					locationBean.setType(BackupLocationBean.Type.SMB);
					locationBean.setPath(mountDir + "/" + smb_path + smb_timeStampDirectory);
					
					// write the CDR list to the CSV file
					StatisticsBO statisticsBO = context.provider().fetch(BusinessObjects.class).getStatisticsBO();
					statisticsBO.writeCdrToCsv(endTime, 0, csvFile, StatisticsBO.CdrDataType.CDR, locationBean, true);
				}
				else
				{
					// A null mount result means the share could not be connected, so a failure
					// message goes into the report and no file is written.
					ArchivingUtils.addErrorReport(this.locale, de.galvimex.starface.util.Message.getMessage(this.locale, "de.galvimex.starface.module.archiving.mail.failure.share.connect"), errorReport);
					
				}// end of if mountdir is null
				// if an exception occurs catch it
			}
			catch (Exception e)
			{
				context.getLog().error(de.galvimex.starface.util.Message.getMessage(this.locale, "de.galvimex.starface.module.archiving.mail.subject.text.fail", new Object[] {dataName}), e);
				ArchivingUtils.addExceptionToErrorReport(e, errorReport);
			}
			// in the end unmount the smb share
			finally
			{
				// Runs after success and failure alike, so a mounted share is released even when
				// writing throws. A blank mountDir means nothing was mounted.
				if (StringUtils.isNotBlank(mountDir))
				{
					ArchivingUtils.unmountSmbShare(context, mountDir, locale,errorReport);
				}

			}
		} 
		else if (transfer_type.equals("sftp"))
		{
	       		try
			{
				String path;
				File directory;
			
				// The current time in milliseconds names the temp directory; for example 1000
				// gives cdrArchiv_1000.
				long date = Calendar.getInstance().getTimeInMillis();  
				File tmpDir = FileUtils.getTempDirectory();  
				
					  
				path = tmpDir.getAbsolutePath() + File.separatorChar + "cdrArchiv_" + date;
				directory = new File(path);  		  
				// forceMkdir creates the directory together with any missing parents and throws if
				// it cannot, which sends control to the catch below.
				FileUtils.forceMkdir(directory);	
			
				String csvFileString = directory.getAbsolutePath() + "/" + "exportCdr.csv";
			
				File csvFile = createNewFile(context, csvFileString);
				BackupLocationBean locationBean = new BackupLocationBean();

				// Unlike the SMB path, the CSV file is local here, and the bean carries the remote
				// host, the login, and the target path built from smb_path plus
				// smb_timeStampDirectory.
				locationBean.setType(BackupLocationBean.Type.SFTP);
				locationBean.setHost(smb_host);
				locationBean.setPath(smb_path+smb_timeStampDirectory);
				locationBean.setUser(smb_user);
				locationBean.setPass(smb_pass);
				
				// write the CDR list to the CSV file
				StatisticsBO statisticsBO = context.provider().fetch(BusinessObjects.class).getStatisticsBO();
				statisticsBO.writeCdrToCsv(endTime, 0, csvFile, StatisticsBO.CdrDataType.CDR, locationBean, true);
			}
			// if an exception occurs catch it
			catch (Exception e)
			{
				context.getLog().error(de.galvimex.starface.util.Message.getMessage(this.locale, "de.galvimex.starface.module.archiving.mail.subject.text.fail", new Object[] {dataName}), e);
				ArchivingUtils.addExceptionToErrorReport(e, errorReport);
			}
			
		}

		// send mail
		ArchivingUtils.sendMail(context, locale, smb_host, smb_share, smb_path, smb_user, smb_pass, smb_sec, transfer_type, dataName, errorReport, inp_email, mailBrandingFlag);
		// Logged after sendMail returns and marks the end of the export run, whatever path was
		// taken.
		context.getLog().debug(de.galvimex.starface.util.Message.getMessage(this.locale, "de.galvimex.starface.module.archiving.mail.info.export.end", new Object[] {dataName}));

    }
}
