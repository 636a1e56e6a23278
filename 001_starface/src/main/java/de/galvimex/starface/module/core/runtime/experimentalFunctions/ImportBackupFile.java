/*
 * Restores the system from an uploaded backup file. The resource file is opened as a manifest
 * container, and if it cannot be read the error is logged and the function returns. Otherwise a
 * BackupImportFileBean is filled from the container. Then the ServerBackupHandler component is
 * restarted, all sessions are logged out, and an ImportConfig built from the inputs and the
 * backup's contents is passed to startProgress.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.ajax.ServerBackupHandler;
import de.galvimex.starface.db.ImportConfig;
import de.galvimex.starface.db.backup.BackupImportFileBean;
import de.galvimex.starface.db.backup.BackupLocationBean;
import de.galvimex.starface.db.container.ContainerResolver;
import de.galvimex.starface.db.container.IManifestContainer;
import de.galvimex.starface.manager.SessionManager;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.servlets.LogoutServlet;

import java.io.File;
import java.util.Date;

@Function(visibility = Visibility.Private, name = "ImportBackupFile", description = "Tries to import a backup-file")
public class ImportBackupFile implements IBaseExecutable
{
	@InputVar(label = "BackupFile", type = VariableType.FILE_RESOURCE)
	public String file;
	@InputVar(label = "CDR & Voicemail", type = VariableType.BOOLEAN)
	public boolean importCdrAndVoicemail;
	@InputVar(label = "Voicemail announcements", type = VariableType.BOOLEAN)
	public boolean importVoiceboxAnnounces;
	/**
	 * Defaults to true, while the other flags default to false when not set.
	 */
	@InputVar(label = "Ignore IP Address", type = VariableType.BOOLEAN)
	public boolean ignoreIP = true;
	@InputVar(label = "Set PBX to passive Mode", type = VariableType.BOOLEAN)
	public boolean setPassive;

	public void execute(IRuntimeEnvironment context) throws Exception
	{

		File tmpFile = context.findResourceFile(file);
		IManifestContainer container = ContainerResolver.getContainer(tmpFile);

		// A null container ends the run before any component is restarted or any user is logged
		// out.
		if (container == null)
		{
			context.getLog().error("Invalid Backup File");
			return;
		}

		BackupImportFileBean selected = new BackupImportFileBean();
		BackupLocationBean loc = new BackupLocationBean();
		loc.setType(BackupLocationBean.Type.HDD);
		selected.setName("upload");
		selected.setLocation(loc);
		// The date, version and comment are stored on the bean, but only its file and location
		// feed the ImportConfig below.
		selected.setDate(new Date(container.getCreateTime()));
		selected.setVersion(container.getSoftwareVersion());
		selected.setComment(container.getComment());
		selected.setFile(container.getFile());
		selected.setSize(container.getFile().length());
		selected.setCdrStored(container.getOptStored());
		selected.setVoiceboxAnnouncesStored(container.getVoiceboxAnnouncesStored());
		
		// Restart the importer component
		StarfaceComponentProvider scp =  StarfaceComponentProvider.getInstance();
		scp.shutdown(ServerBackupHandler.class);
		scp.start(ServerBackupHandler.class);

		// Logout all
		SessionManager smg = scp.fetch(SessionManager.class);
		smg.logoutAll(LogoutServlet.LogoutType.SERVER_RESTORE);
		
		// Now restore everything
		ImportConfig config = new ImportConfig();
		// Each restore option needs both the input flag and matching content in the backup. If
		// getOptStored is false, no CDR or voicemail data is restored even when requested, and
		// those two share one flag.
		config.setRestoreCdr(importCdrAndVoicemail && container.getOptStored());
		config.setRestoreVoicemails(importCdrAndVoicemail && container.getOptStored());
		config.setRestoreVoiceboxAnnounces(importVoiceboxAnnounces && container.getVoiceboxAnnouncesStored());
		config.setFilePath(selected.getFile().getAbsolutePath());
		config.setIgnoreIP(ignoreIP);	
		config.setEnablePassiveMode(setPassive);
		config.setLocation(selected.getLocation());

		// The import runs on the ServerBackupHandler instance fetched after the restart above.
		scp.fetch(ServerBackupHandler.class).startProgress(config);
	}
}
