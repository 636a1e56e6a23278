/*
 * Serves the log page for one module instance as a Struts action. fetchLog binds the session-held
 * InstanceLogForm to the requested instanceId and execute refreshes its text. purge empties the
 * log and refreshes the form, and download exports the log into a zip, registers it with
 * DownloadServlet and answers with JSON. The form is read from and written back to the session
 * under instanceConfigForm.instanceLogForm, so fetchLog has to run before the other actions can
 * act on an instance.
 */
package de.galvimex.starface.module.manager.instanceConfig.log;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.runtime.log.ILogger;
import de.galvimex.starface.servlets.DownloadServlet;
import de.galvimex.starface.shared.actions.Struts2ActionSupport;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.Out;
import de.galvimex.struts2.interceptors.ScopeType;

import java.io.File;

import net.sf.json.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionMessage;

public class Control extends Struts2ActionSupport {
	
	private static final Logger log = LogManager.getLogger( Control.class );
	
	private String instanceId = "";
	private InstanceLogForm instanceLogForm;
	private ModuleRegistry moduleRegistry;
	private String downloadKey = "";
	/**
	 * Default export name; download replaces it with a timestamped one, for example
	 * instance-logs-12345.zip when the clock reads 12345 milliseconds.
	 */
	private String fileName = "instance-logs.zip";
	
	@Override
	public String execute() {
		if (instanceLogForm != null) {
			instanceLogForm.update();
		}
		return SUCCESS;
	}
	
	public String fetchLog() {
		// Both injected values must be present; otherwise the error result is returned and the
		// form keeps whatever instance it pointed at before.
		if (moduleRegistry == null || instanceLogForm == null) {
			return "error";
		}
		
		instanceLogForm.init( instanceId );
		return "success";
	}

	public String download() {
		// The reply is JSON in every case: key and fileName on success, errors when no zip was
		// produced, and an empty object when the session holds no form.
		JSONObject data = new JSONObject();
		if (instanceLogForm != null) {
			fileName = "instance-logs-" + System.currentTimeMillis() + ".zip";
            File zipFile = null;
            
            ILogger logger = instanceLogForm.getLog();
            if (logger != null) {
            	zipFile = logger.exportLogs();
            	if (zipFile != null) {
            		// Make ready for download
            		String key = DownloadServlet.registerFileForDownloadOnce( zipFile );
                    setDownloadKey( key );
                    setFileName( fileName );
                    data.put( "key", key );
                    data.put( "fileName", fileName );
                    log.debug( "Prepared module log for download" );
            	}
            }
            // This covers both a missing logger and an export that returned null, so both cases
            // report the same error.
            if( zipFile == null ) {
            	saveError( "moduleManager.instanceLog", new ActionMessage( "module.manager.instanceLog.error.download" ) );
            	log.warn( "Failed to export log" );
            	data.put( "errors", getActionErrors() );
            }
		}
        setJSONproperty( data );
		return "JSON";
	}
	
	public String purge() {
		if ((instanceLogForm == null) || (instanceLogForm.getLog() == null)) {
			return "error";
		}
		instanceLogForm.getLog().clear();
		// Refreshing after clearing makes the shown text match the emptied log instead of the old
		// lines.
		instanceLogForm.update();
		return "success";
	}
	
	@In( scope=ScopeType.APPLICATION, name="moduleRegistry" )
	public void setModuleRegistry( ModuleRegistry moduleRegistry ) {
		this.moduleRegistry = moduleRegistry;
	}

	@Out( scope=ScopeType.SESSION, name="instanceConfigForm.instanceLogForm", nested=true )
	public InstanceLogForm getInstanceLogForm() {
		return instanceLogForm;
	}
	
	@In( scope=ScopeType.SESSION, create=true, name="instanceConfigForm.instanceLogForm", nested=true )
	public void setInstanceLogForm( InstanceLogForm instanceLogForm ) {
		this.instanceLogForm = instanceLogForm;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId( String instanceId ) {
		this.instanceId = instanceId;
	}

	public String getDownloadKey() {
		return downloadKey;
	}

	public void setDownloadKey( String downloadKey ) {
		this.downloadKey = downloadKey;
	}
	
	
	public String getFileName() {
		return fileName;
	}
	
	
	public void setFileName( String fileName ) {
		this.fileName = fileName;
	}
}
