/*
 * Creates a system backup with DBExporter and reports where it was written. Export options come
 * from the inputs, and the path is built from the directory, name and current time. Database
 * maintenance runs before the export. Any exception is logged, the path is cleared and success
 * stays false.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.galvimex.starface.db.ExportConfig;
import de.galvimex.starface.db.export.DBExporter;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function (visibility = Visibility.Private,
	name = "PerformSystemBackUp",
	description = "Performs a system backup.")
public class PerformSystemBackUp implements IBaseExecutable
{
	@InputVar (label = "BackUp Name", type = VariableType.STRING)
	public String backUpName = "ExampleName";
	@InputVar (label = "BackUp Location", type = VariableType.STRING, description = "An absolute path to the backup storage directory.")
	public String backUpDirectory = "/exampleDir/";
	@InputVar (label = "CDR & Voicemail", type = VariableType.BOOLEAN)
	public boolean backUpCdrAndVoicemail = true;
	@InputVar (label = "Voicemail announcements", type = VariableType.BOOLEAN)
	public boolean backUpVoiceboxAnnounces = true;
	@InputVar (label = "Chat History", type = VariableType.BOOLEAN)
	public boolean backupChatHistory = true;

	@OutputVar (label = "Success", type = VariableType.BOOLEAN, description= "Points out the success of the performed operation.")
	public boolean successfull;
	@OutputVar (label = "BackUp File Path", type = VariableType.STRING, description = "The absolute path to the file that contains the backup")
	public String backUpFilePath = "";

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception
	{
		ExportConfig config = new ExportConfig();
		config.setStoreCdrData(backUpCdrAndVoicemail);
		config.setStoreChatHistory(backupChatHistory);
		config.setStoreVoiceboxAnnounces(backUpVoiceboxAnnounces);
		// A blank name leaves the config without a comment, but the name is still used in the file
		// name.
		if(StringUtils.isNotBlank(backUpName))
			config.setComment("Backup : " + backUpName);

		// The trailing slash lets the name be appended directly: "/backups" and "nightly" at time
		// 1234 give "/backups/nightly-1234.sar".
		if(!backUpDirectory.endsWith("/"))
		{
			backUpDirectory += "/";
		}
		long timeStamp = System.currentTimeMillis();
		backUpFilePath = backUpDirectory + backUpName + "-" + timeStamp + ".sar";
		// Whitespace is removed from the whole path, directory included, so "/my dir/" turns into
		// "/mydir/" and the file is written there.
		backUpFilePath = StringUtils.deleteWhitespace(backUpFilePath);
		try
		{
			config.setFilePath(backUpFilePath);
			DBExporter exporter = new DBExporter();
			exporter.executeDatabaseMaintenanceBeforeBackup();
			exporter.exportData(config);
		}
		catch(Exception e)
		{
			context.getLog().error("Creating Backup Failed by exception", e);
			backUpFilePath = "";
			return;
		}
		// Reached only when the export does not throw, because the catch block returns first and
		// leaves successfull false.
		successfull = true;
	}
}
