package de.galvimex.starface.shared.actions;

import de.galvimex.commons.util.StringUtil;
import de.galvimex.starface.config.ListActionForm;
import de.starface.core.component.StarfaceComponentProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.opensymphony.xwork2.ActionSupport;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts2.ServletActionContext;

/**
 * Base of the Struts2 actions of the admin UI. Messages come as Struts 1 {@link ActionMessage}s
 * (a resource key with arguments, or a literal text) and become the action errors and messages of
 * Struts2. A JSON reply is handed to the "JSON" result through {@link #setJSONproperty(Object)}.
 */
public class Struts2ActionSupport extends ActionSupport {

	private static final long serialVersionUID = 1L;

	/** The action method that {@link #callAction(String)} runs after a form post. */
	protected String nextAction;

	private String requestValue;

	private Object jsonProperty;

	public String getNextAction() {
		return nextAction;
	}

	public void setNextAction(String nextAction) {
		this.nextAction = nextAction;
	}

	public String getRequestValue() {
		return requestValue;
	}

	public void setRequestValue(String requestValue) {
		this.requestValue = requestValue;
	}

	/**
	 * @return the reply of the "JSON" result: a json-lib JSON object, or a bean that the result
	 *         serialises
	 */
	public Object getJSONproperty() {
		return jsonProperty;
	}

	public void setJSONproperty(Object jsonProperty) {
		this.jsonProperty = jsonProperty;
	}

	/**
	 * Adds the message as an error of the field and as an action error, so that a JSON reply of
	 * {@link #getActionErrors()} carries it too.
	 */
	protected void saveError(String field, ActionMessage message) {
		String text = text(message);
		addFieldError(field, text);
		addActionError(text);
	}

	/**
	 * Adds every message, by its property, as {@link #saveError(String, ActionMessage)} does.
	 */
	protected void saveErrors(ActionMessages messages) {
		for (Iterator<String> properties = messages.properties(); properties.hasNext();) {
			String property = properties.next();
			for (Iterator<ActionMessage> it = messages.get(property); it.hasNext();) {
				saveError(property, it.next());
			}
		}
	}

	protected void saveGlobalMessage(ActionMessage message) {
		addActionMessage(text(message));
	}

	/**
	 * @return the result name that shows the named view
	 */
	protected String dispatch(String resultName) {
		return resultName;
	}

	/**
	 * Runs the public no-arg action method of that name, e.g. the nextAction of a form post.
	 */
	protected String callAction(String method) {
		try {
			return (String) getClass().getMethod(method).invoke(this);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Action " + method + " failed", e.getCause());
		} catch (ReflectiveOperationException | ClassCastException e) {
			addActionError("Unknown action: " + method);
			return ERROR;
		}
	}

	/**
	 * Keeps the search term of a list only while the request posts one, so that a list opened
	 * anew shows all its rows.
	 */
	protected void resetSearch(ListActionForm<?> form) {
		if (ServletActionContext.getRequest().getParameterMap().keySet().stream().noneMatch(name -> name.endsWith("searchTerm"))) {
			form.setSearchTerm("");
		}
	}

	protected StarfaceComponentProvider componentProvider() {
		return StarfaceComponentProvider.getInstance();
	}

	/**
	 * @return the name as a file name of ASCII characters
	 */
	protected String complianceFileName(String name) {
		return StringUtil.makeAsciiCompliant(name);
	}

	/**
	 * Target of the pane sliders' posts: the params interceptor has set the posted slider state
	 * on the form, nothing is rendered.
	 */
	public String callback() {
		return NONE;
	}

	private String text(ActionMessage message) {
		if (!message.isResource()) {
			return message.getKey();
		}
		Object[] values = message.getValues();
		List<Object> args = values == null ? List.of() : Arrays.asList(values);
		return getText(message.getKey(), args);
	}
}
