/*
 * Handles the module instance list page. execute resets the search and rebuilds the session-held
 * InstanceListForm from the module registry, and template does the same and sends the form as JSON
 * in a response header. The remaining actions work on the instance ids the form received from the
 * request. deleteInstance removes instances and then renders again through template.
 * toggleInstance switches each instance while the registry's entry point executor is stopped, and
 * errors reports the warnings of one instance as JSON.
 */
package de.galvimex.starface.module.manager.instanceList;

import de.galvimex.starface.module.core.model.ErroneousModuleException;
import de.galvimex.starface.module.core.model.InsufficientModuleLicenseException;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.ModuleInstanceProject;
import de.galvimex.starface.module.core.model.errors.BasicError;
import de.galvimex.starface.module.manager.AbstractDownloadControl;
import de.galvimex.starface.util.Message;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.Out;
import de.galvimex.struts2.interceptors.ScopeType;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionMessage;
import org.apache.struts2.ServletActionContext;

public class Control extends AbstractDownloadControl {

	private final static Logger log = LogManager.getLogger(Control.class);
	private InstanceListForm instanceListForm;
	private String instanceId;

	public String execute() {
		if (instanceListForm != null) {
			super.resetSearch( instanceListForm );
			instanceListForm.initList( moduleRegistry, getLocale() );
		}
		return SUCCESS;
	}
	
	public String template() {
		execute();
		// The list data travels in a header named data, holding the form's JSON plus the action
		// errors under errors; the result name only selects the template.
		ServletActionContext.getResponse()
				.addHeader( "data", instanceListForm
						.toJSONObject( "errors", JSONArray.fromObject( getActionErrors() ) )
						.toString() );
		return "template";
	}
	
	public String deleteInstance() {
		// Unknown ids are logged and skipped. A failed removal records an action error, and the
		// loop goes on with the remaining ids.
		for (final String targetId : instanceListForm.getRequestValues()) {
			ModuleInstance instance = moduleRegistry.getInstance( targetId );
			if (instance == null) {
				log.error( "Instance with id " + targetId + " not found" );
			}
			else {
				try {
					moduleRegistry.removeModuleInstance( instance );
				}
				catch (Exception e) {
					saveError( "moduleManager.instanceList", 
							new ActionMessage( "module.manager.instanceList.error.delete" ));
					
					// With debug logging on, the full stack trace is logged; otherwise only the
					// exception message is logged.
					if (log.isDebugEnabled()) {
						log.error( "Creating a instance failed!!", e );
					}
					else {
						log.error( "Creating a instance failed: " + e.getMessage() );
					}
				}
			}
		}
		// Rebuilding the list makes the response leave out removed instances and carry any delete
		// errors.
		return template();
	}

	public String errors() {
		JSONObject jsonObject = new JSONObject();
		JSONArray errors = new JSONArray();
		// The id is echoed even when it is null; an id without a list entry yields an empty errors
		// array.
		jsonObject.put( "id", instanceId );
		if (instanceId != null) {
			InstanceWrapper wrapper = (InstanceWrapper) instanceListForm.getEntry( instanceId );
			if (wrapper != null) {
				for (BasicError entry : wrapper.getWarnings()) {
					JSONObject json = new JSONObject();
					json.put( "level", entry.getLevel() );
					json.put( "text", entry.getText() );
					errors.add( json );
				}
			}
		}
		jsonObject.put( "errors", errors );

		setJSONproperty( jsonObject );
		return "JSON";
	}

	public String toggleInstance() {
		JSONArray entries = new JSONArray();
		// The executor is stopped before the loop and restarted in finally, so it stays halted for
		// the whole batch and is restarted even when a toggle throws.
		moduleRegistry.stopEntryPointExecutor();
		try {
			for (final String targetId : instanceListForm.getRequestValues()) {
				entries.add( toggleInstance( targetId ) );
			}
		}
		finally {
			moduleRegistry.startEntryPointExecutor();
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put( "entries", entries );

		setJSONproperty( jsonObject );
		return "JSON";
	}

	private JSONObject toggleInstance( String targetId ) {
		JSONObject jsonObject = new JSONObject();
		if (targetId != null) {
			jsonObject.put( "id", targetId );
			ModuleInstanceProject instance = moduleRegistry.getInstance4Edit( targetId );
			InstanceWrapper entry = null;
			if (instance != null) {
				try {
					entry = (InstanceWrapper) instanceListForm.getEntry( targetId );
					// The cached disabled flag of the list entry is passed as the second argument,
					// so the list's current state decides which way the instance is switched.
					moduleRegistry.activateModuleInstance( instance, entry.isDisabled() );
				} catch (ErroneousModuleException eme) {
					String message = Message.getMessage( getLocale(), "jsp.module.instance.cannot.activate" );
					jsonObject.put( "error", message );
				} catch (InsufficientModuleLicenseException imle) {
					String message = Message.getMessage( getLocale(), "jsp.module.instance.insufficient.license", new Object[] { instance.getObject().getName() } );
					jsonObject.put( "error", message );
				}
				catch (Exception e) {
					log.error( "Unable disable/enable instance" + instance.getObject().getName() );
					jsonObject.put( "error", "Unable disable/enable instance" + instance.getObject().getName() );
				}
				// The instance is read again after the attempt, so the entry and the JSON show the
				// state the registry holds whether the switch worked or failed.
				instance =  moduleRegistry.getInstance4Edit( targetId );
				if ( entry != null ) {
					entry.setDisabled(instance.getObject().getDisabled());
				}
			}
			else {
				log.error( "Instance for id " + targetId + " not found." );
				jsonObject.put( "error", "Unable to find Instance for id " + targetId );
			}
			// Each result holds the id plus, for a found instance, disabled, erroneous, editable
			// and, under warnings, whether the instance has any errors; an error text is added
			// when the lookup or the switch failed.
			if (instance != null) {
				jsonObject.put( "disabled", instance.getObject().getDisabled() );
				jsonObject.put( "erroneous", instance.getObject().isErroneous() );
				jsonObject.put( "warnings", !((ModuleInstance) instance.getObject()).getErrors().isEmpty() );
				jsonObject.put( "editable", instance.getObject().getEditable() );
			}
		}
		return jsonObject;
	}

	public void setInstanceId( String instanceId ) {
		this.instanceId = instanceId;
	}

	@Out(scope = ScopeType.SESSION)
	public InstanceListForm getInstanceManager() {
		return instanceListForm;
	}

	@In(scope = ScopeType.SESSION, create = true)
	public void setInstanceManager( InstanceListForm instanceManager ) {
		this.instanceListForm = instanceManager;
	}

	public String getInstanceId() {
		return instanceId;
	}

}
