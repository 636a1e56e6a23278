/*
 * Exports fax call records to a CSV file and then sends a result mail, using either a mounted SMB
 * share or a local temporary directory for SFTP, as chosen by transfer_type. execute first resets
 * the per-run state. In the SMB branch it mounts the share, creates the CSV there, runs the
 * StatisticsBO export and the old-fax deletion against a location bean pointing at the share, and
 * unmounts in a finally block. In the SFTP branch the CSV is created in a temporary directory, and
 * the location bean carries the remote host, path and credentials. Errors from either branch are
 * logged and collected into errorReport, which the mail step receives afterwards.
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

@Function
(
	description = "Exports Fax Lists to an CSV File",
	visibility = Visibility.Private
)
public class GetCsvfromFax extends FileFunction
{
	// Starts with a slash, so it is appended directly to a directory path with no separator added;
	// both branches rely on this.
	public static final String CSV_FILENAME = "/exportFax.csv";
	
	// Recipient passed to ArchivingUtils.sendMail together with the collected error report.
	@InputVar (label = "EMAIL", description = "Error E-Mail Adress.", type = VariableType.STRING)
	public String inp_email;
	
	// Only the exact, case-sensitive values "smb" and "sftp" trigger an export; any other value
	// goes straight to the mail step.
	@InputVar (label = "TRANSFER_TYPE", description = "Transfer Type.", type = VariableType.STRING)
	public String transfer_type;

	// The smb_* values are also used for SFTP: smb_host, smb_user and smb_pass are copied into the
	// SFTP location bean.
	@InputVar (label = "SMB_USER", description = "Samba User.", type = VariableType.STRING)
	public String smb_user;
	
	@InputVar (label = "SMB_PASS", description = "Samba Password.", type = VariableType.STRING)
	public String smb_pass;
	
	@InputVar (label = "SMB_HOST", description = "Samba HOST.", type = VariableType.STRING)
	public String smb_host;
	
	@InputVar (label = "SMB_SHARE", description = "Samba SHARE.", type = VariableType.STRING)
	public String smb_share;
	
	// Concatenated directly with smb_timeStampDirectory, so the separator between them must be
	// part of one of the two values.
	@InputVar (label = "SMB_PATH", description = "Samba PATH.", type = VariableType.STRING)
	public String smb_path;
	
	@InputVar (label = "SMB_SEC", description = "Samba SECURITY.", type = VariableType.STRING)
	public String smb_sec;
	
	@InputVar (label = "timeStamp", description = "Time Stamp Directory.", type = VariableType.STRING)
	public String smb_timeStampDirectory;
	
	// Passed unchanged both to writeCdrToCsv and to the delete call, so export and deletion use
	// the same cut-off value.
	@InputVar (label = "endTime", description = "Database Type.", type = VariableType.DATE_TIME)
	public long endTime;
	
	/** Database Host. */
    @InputVar(label = "DatabaseHost", description = "Database Host.", type = VariableType.STRING)
    public String dbhost;

    /** Database Name. */
    @InputVar(label = "DatabaseName", description = "Database Name.", type = VariableType.STRING)
    public String dbname;

    /** Database User. */
    @InputVar(label = "DatabaseUserName", description = "User Name.", type = VariableType.STRING)
    public String dbuser;

    /** Database User Password. */
    @InputVar(label = "DatabasePassword", description = "User Password.", type = VariableType.STRING)
    public String dbpassword;
    
    /** E-Mail formatting */
    @InputVar(label = "HTML email", description = "Send email as HTML.", type = VariableType.BOOLEAN)
    public Boolean mailBrandingFlag;

    // Per-run state set by initializeComponents; execute calls it first because every later step
    // reads these fields.
    private IRuntimeEnvironment context; 
    private LinkedList<String> errorReport;
    private Locale locale;
    
    
	/**
	 * Initializes all class-variables
	 * 
	 * @param c - context
	 */
    private void initializeComponents(IRuntimeEnvironment c) {
    	// A missing HTML-mail input becomes false, so sendMail always receives a non-null flag.
    	if(mailBrandingFlag == null)
    		mailBrandingFlag = Boolean.FALSE;
    	this.context = c;
    	// A fresh list per run keeps errors from an earlier execution out of this run's mail.
    	this.errorReport = new LinkedList<String>();
    	this.locale =  i18nFilter.getLocale();
    }
    
	@Override
	public void execute(IRuntimeEnvironment con)
	{
	
		// Initialize all class-variables
    	initializeComponents(con);
    	
        // Localised label for fax data, reused in the start and end log lines, the failure log
        // message and the mail.
        String dataName = Message.getMessage(locale, "de.galvimex.starface.module.archiving.mail.dataname.fax");
        context.getLog().debug(Message.getMessage(locale, "de.galvimex.starface.module.archiving.mail.info.export.start", new Object[]{dataName}));
        
        // Mount SMB-Share >>
        if(transfer_type.equals("smb")) {
        	// Declared outside the try so the finally block can tell whether a mount happened; it
        	// stays null when mountSmbShare throws.
        	String mountDir = null;
	        try {	        	
	        	mountDir = ArchivingUtils.mountSmbShare(context, locale, errorReport, smb_host, smb_share, smb_user, smb_pass, smb_sec, transfer_type);
	        	if(mountDir != null){
			        // Example: mountDir "/mnt/m", smb_path "archive/" and timestamp directory "t1"
			        // give "/mnt/m/archive/t1/exportFax.csv".
			        String csvFileString = mountDir + "/" + smb_path + smb_timeStampDirectory + CSV_FILENAME;
			        File csvFile = createNewFile(context, csvFileString);
			        BackupLocationBean locationBean = new BackupLocationBean();
	                locationBean.setType(BackupLocationBean.Type.SMB);
	                // The same directory as the CSV, without the file name, so the StatisticsBO
	                // calls point at the share location.
	                locationBean.setPath(mountDir + "/" + smb_path + smb_timeStampDirectory);	
	                StatisticsBO statisticsBO = context.provider().fetch(BusinessObjects.class).getStatisticsBO();
	                statisticsBO.writeCdrToCsv (endTime, 
							0, 
							csvFile, 
							StatisticsBO.CdrDataType.FAX,
							locationBean,
							true);	                
	                // Runs only if writeCdrToCsv returned normally; an exception from the export
	                // jumps to the catch and skips this call.
	                statisticsBO.deleteOldFaxWithoutDbConnect(endTime, locationBean);
	        	} else {
	        		// A null mount directory is recorded as a connect failure without an
	        		// exception, so no unmount follows and the mail carries this message.
	        		ArchivingUtils.addErrorReport(locale, Message.getMessage(locale, "de.galvimex.starface.module.archiving.mail.failure.share.connect"), errorReport);
	        	}
		        
	        } catch (Exception e) {
	        	context.getLog().error(Message.getMessage(locale, "de.galvimex.starface.module.archiving.mail.subject.text.fail", new Object[]{dataName}), e);
			    ArchivingUtils.addExceptionToErrorReport(e, errorReport);
	        }
	        finally {
	        	// The unmount runs after success or failure, but only when a non-blank mount
	        	// directory was returned.
	        	if (StringUtils.isNotBlank(mountDir))    
	        		ArchivingUtils.unmountSmbShare(context, mountDir, locale, errorReport);
	        }
        }
        else if(transfer_type.equals("sftp")) {
        	File directory = null;
        	try {
        		// The millisecond time makes the temporary directory name differ between runs,
        		// giving "faxArchiv_<millis>" under the system temp directory.
        		Long date = Calendar.getInstance().getTimeInMillis();

                final File tmpDir = FileUtils.getTempDirectory();
                final String path = tmpDir.getAbsolutePath() + File.separatorChar + "faxArchiv_" + date;
                directory = new File(path);
                // forceMkdir also creates missing parents and throws if creation fails, which
                // lands in the catch below.
                FileUtils.forceMkdir(directory);
			    
                String csvFileString = directory.getAbsolutePath() + CSV_FILENAME;
                File csvFile = createNewFile(context, csvFileString);
				BackupLocationBean locationBean = new BackupLocationBean();		                
                locationBean.setType(BackupLocationBean.Type.SFTP);
                locationBean.setHost(smb_host);
                // For SFTP the path is the remote target with no mountDir prefix, since nothing is
                // mounted locally.
                locationBean.setPath(smb_path + smb_timeStampDirectory);	
                locationBean.setUser(smb_user);
                locationBean.setPass(smb_pass);	
                StatisticsBO statisticsBO = context.provider().fetch(BusinessObjects.class).getStatisticsBO();
	            statisticsBO.writeCdrToCsv (endTime, 
							0, 
							csvFile, 
							StatisticsBO.CdrDataType.FAX,
							locationBean,
							true);	                
                statisticsBO.deleteOldFaxWithoutDbConnect(endTime, locationBean);
                
        	} catch (Exception e) {
        		context.getLog().error(Message.getMessage(locale, "de.galvimex.starface.module.archiving.mail.subject.text.fail", new Object[]{dataName}), e);
			    ArchivingUtils.addExceptionToErrorReport(e, errorReport);
        	} finally {
        		// Removes the local temporary directory and its CSV after success or failure;
        		// deleteQuietly ignores a null directory if the try failed before it was set.
        		FileUtils.deleteQuietly(directory);
        	}     	
        }
         
        // mail
        ArchivingUtils.sendMail(context, locale, smb_host, smb_share, smb_path, smb_user, smb_pass, smb_sec, transfer_type, dataName, errorReport, inp_email, mailBrandingFlag);
 
        context.getLog().debug(Message.getMessage(locale, "de.galvimex.starface.module.archiving.mail.info.export.end", new Object[]{dataName}));
            
	}

}
