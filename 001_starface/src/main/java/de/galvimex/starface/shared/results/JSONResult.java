/*
 * Writes the action's JSON property into the response as UTF-8 application/json: json-lib's
 * JSONSerializer turns a bean or JSON object into text, and a null property becomes "{}".
 */
package de.galvimex.starface.shared.results;

import de.galvimex.starface.shared.actions.Struts2ActionSupport;

import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONSerializer;

import org.apache.struts2.ActionInvocation;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.result.Result;

/**
 * The "JSON" result: writes the action's {@link Struts2ActionSupport#getJSONproperty()} as
 * application/json. A bean is serialised by json-lib.
 */
public class JSONResult implements Result {

	private static final long serialVersionUID = 1L;

	@Override
	public void execute(ActionInvocation invocation) throws Exception {
		// Any action that uses this result must extend Struts2ActionSupport, or this cast throws.
		Object json = ((Struts2ActionSupport) invocation.getAction()).getJSONproperty();
		HttpServletResponse response = ServletActionContext.getResponse();
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(json == null ? "{}" : JSONSerializer.toJSON(json).toString());
	}
}
