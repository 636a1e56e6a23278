/*
 * Exports voicemail call records to a CSV file and sends a result mail, following the same two
 * routes as the fax export: an SMB share mounted for the duration of the export, or a temporary
 * local directory whose CSV goes to an SFTP target. Each branch builds a location bean, calls
 * StatisticsBO.writeCdrToCsv with the VOICEMAIL type, and then calls
 * deleteOldVoicemailWithoutDbConnect with the same end time and location. Exceptions are caught
 * per branch, logged and appended to errorReport. The mail call follows the branch and receives
 * whatever errors were collected.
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

@Function
(
	description = "Exports Voicemail Lists to an CSV File",
	visibility = Visibility.Private
)
public class GetCsvfromVoicemail extends FileFunction
{
		
	// Mail recipient handed to ArchivingUtils.sendMail along with the error list built during this
	// run.
	@InputVar (label = "EMAIL", description = "Error E-Mail Adress.", type = VariableType.STRING)
	public String inp_email;
	
	// Compared case-sensitively with "smb" and "sftp"; an unmatched value exports nothing, but the
	// mail is still sent.
	@InputVar (label = "TRANSFER_TYPE", description = "Transfer Type.", type = VariableType.STRING)
	public String transfer_type;

	// Reused by the SFTP branch as the remote user, like smb_pass and smb_host.
	@InputVar (label = "SMB_USER", description = "Samba User.", type = VariableType.STRING)
	public String smb_user;
	
	@InputVar (label = "SMB_PASS", description = "Samba Password.", type = VariableType.STRING)
	public String smb_pass;
	
	@InputVar (label = "SMB_HOST", description = "Samba HOST.", type = VariableType.STRING)
	public String smb_host;
	
	@InputVar (label = "SMB_SHARE", description = "Samba SHARE.", type = VariableType.STRING)
	public String smb_share;
	
	// Joined to smb_timeStampDirectory with no separator in between, so "archive/" plus "t1" gives
	// "archive/t1".
	@InputVar (label = "SMB_PATH", description = "Samba PATH.", type = VariableType.STRING)
	public String smb_path;
	
	@InputVar (label = "SMB_SEC", description = "Samba SECURITY.", type = VariableType.STRING)
	public String smb_sec;
	
	@InputVar (label = "timeStamp", description = "Time Stamp Directory.", type = VariableType.STRING)
	public String smb_timeStampDirectory;
	
	// The same value is given to the CSV export and to the deletion call that follows it.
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

    // context, errorReport and locale are filled by initializeComponents at the start of each
    // execute, before any use.
    private IRuntimeEnvironment context; 
    public  List<String[]> users = new ArrayList<String[]>();
    private LinkedList<String> errorReport;
    private Locale locale;
    
    
	/**
	 * Initializes all class-variables
	 * 
	 * @param c - context
	 */
    private void initializeComponents(IRuntimeEnvironment c) {
    	// Defaults the HTML-mail input to false when it was not supplied.
    	if(mailBrandingFlag == null)
    		mailBrandingFlag = Boolean.FALSE;
    	this.context = c;
    	// Recreated per run so that only this execution's errors reach the mail.
    	this.errorReport = new LinkedList<String>();
    	this.locale =  i18nFilter.getLocale();
    }
    
	@Override
	public void execute(IRuntimeEnvironment con)
	{
	
		// Initialize all class-variables
    	initializeComponents(con);
    	
        // Localised voicemail label used in the log messages and passed to sendMail.
        String dataName = Message.getMessage(locale, "de.galvimex.starface.module.archiving.mail.dataname.voicemail");
        context.getLog().debug(Message.getMessage(locale, "de.galvimex.starface.module.archiving.mail.info.export.start", new Object[]{dataName}));
        
        // Mount SMB-Share >>
        if(transfer_type.equals("smb")) {
        	// Kept outside the try so the finally block can decide whether to unmount; null means
        	// no mount took place.
        	String mountDir = null;
	        try {	        	
	        	mountDir = ArchivingUtils.mountSmbShare(context, locale, errorReport, smb_host, smb_share, smb_user, smb_pass, smb_sec, transfer_type);
	        	if(mountDir != null) {
			        // Example: mountDir "/mnt/m", smb_path "archive/" and timestamp directory "t1"
			        // give "/mnt/m/archive/t1/exportVoicemail.csv".
			        String csvFileString = mountDir + "/" + smb_path + smb_timeStampDirectory + "/exportVoicemail.csv";
			        File csvFile = createNewFile(context, csvFileString);		        
			        BackupLocationBean locationBean = new BackupLocationBean();
	                locationBean.setType(BackupLocationBean.Type.SMB);
	                // The CSV's parent directory on the mounted share, handed to both StatisticsBO
	                // calls.
	                locationBean.setPath(mountDir + "/" + smb_path + smb_timeStampDirectory);
	
	                StatisticsBO statisticsBO = context.provider().fetch(BusinessObjects.class).getStatisticsBO();
	        	    statisticsBO.writeCdrToCsv (endTime, 
							0, 
							csvFile, 
							StatisticsBO.CdrDataType.VOICEMAIL,
							locationBean,
							true);	                
	                // Reached only when the export finished without throwing.
	                statisticsBO.deleteOldVoicemailWithoutDbConnect(endTime, locationBean);
		        } else {
		        	// The mount returned null without throwing; the connect failure is added to
		        	// the report, and the finally block skips the unmount.
		        	ArchivingUtils.addErrorReport(locale, Message.getMessage(locale, "de.galvimex.starface.module.archiving.mail.failure.share.connect"), errorReport);
		        }
		        
	        } catch (Exception e) {
	        	context.getLog().error(Message.getMessage(locale, "de.galvimex.starface.module.archiving.mail.subject.text.fail", new Object[]{dataName}), e);
			    ArchivingUtils.addExceptionToErrorReport(e, errorReport);
	        }
	        finally {
	        	// The unmount happens whether the export succeeded or failed, as long as a mount
	        	// directory exists.
	        	if (StringUtils.isNotBlank(mountDir))    
	        		ArchivingUtils.unmountSmbShare(context, mountDir, locale, errorReport);
	        }
        } 
        else if(transfer_type.equals("sftp")) {
        	File directory = null;
        	try {        		
        		// Current time in milliseconds, used only to make the temporary directory name
        		// differ between runs.
        		Long date = Calendar.getInstance().getTimeInMillis();

                final File tmpDir = FileUtils.getTempDirectory();
                // Gives "<temp dir>/voicemailArchiv_<millis>", so concurrent fax and voicemail
                // runs use separate directories.
                final String path = tmpDir.getAbsolutePath() + File.separatorChar + "voicemailArchiv_" + date;
                directory = new File(path);
                FileUtils.forceMkdir(directory);
			    
                // The literal begins with a slash, which separates it from the absolute directory
                // path.
                String csvFileString = directory.getAbsolutePath() + "/exportVoicemail.csv";
                File csvFile = createNewFile(context, csvFileString);
				BackupLocationBean locationBean = new BackupLocationBean();		                
                locationBean.setType(BackupLocationBean.Type.SFTP);
                locationBean.setHost(smb_host);
                // The remote SFTP directory, built from the path and the timestamp directory
                // without a local mount prefix.
                locationBean.setPath(smb_path + smb_timeStampDirectory);
                locationBean.setUser(smb_user);
                locationBean.setPass(smb_pass);
                StatisticsBO statisticsBO = context.provider().fetch(BusinessObjects.class).getStatisticsBO();
	            statisticsBO.writeCdrToCsv (endTime, 
							0, 
							csvFile, 
							StatisticsBO.CdrDataType.VOICEMAIL,
							locationBean,
							true);	                
                statisticsBO.deleteOldVoicemailWithoutDbConnect(endTime, locationBean);      
        		
        	} catch (Exception e) {
        		context.getLog().error(Message.getMessage(locale, "de.galvimex.starface.module.archiving.mail.subject.text.fail", new Object[]{dataName}), e);
			    ArchivingUtils.addExceptionToErrorReport(e, errorReport);
        	} finally {
        		// Deletes the temporary directory and CSV on every outcome; a null directory from
        		// an early failure is ignored.
        		FileUtils.deleteQuietly(directory);
        	}        	
        }
         
        // mail
        ArchivingUtils.sendMail(context, locale, smb_host, smb_share, smb_path, smb_user, smb_pass, smb_sec, transfer_type, dataName, errorReport, inp_email, mailBrandingFlag);
        
        // Logged after the mail call, marking the end of the run.
        context.getLog().debug(Message.getMessage(locale, "de.galvimex.starface.module.archiving.mail.info.export.end", new Object[]{dataName}));
            
	}

}
