/*
 * Copies action properties between the action and the request, session, application and
 * conversation scopes around one action call. intercept first passes each annotated one-parameter
 * setter to inject, then registers outject as a pre-result listener so annotated getters are
 * stored after the action method returns. read and write map a scope to its map through map, or to
 * request attributes, and follow dotted nested names as bean property paths. The conversation
 * scope exists only while ConversationInterceptor has a current conversation.
 */
package de.galvimex.struts2.interceptors;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.TypeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.ActionContext;
import org.apache.struts2.ActionInvocation;
import org.apache.struts2.interceptor.AbstractInterceptor;

/**
 * Injects the values of the {@link In} setters of the action before the request parameters are
 * set, and stores the values of its {@link Out} getters after the action method has run, before
 * the result. A stored value whose class does not fit the setter's type (resolved against the
 * action's class for generic setters) is not injected.
 */
public class BijectionInterceptor extends AbstractInterceptor {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LogManager.getLogger(BijectionInterceptor.class);

	@Override
	public String intercept(ActionInvocation invocation) throws Exception {
		Object action = invocation.getAction();
		ActionContext context = invocation.getInvocationContext();
		for (Method method : action.getClass().getMethods()) {
			In in = method.getAnnotation(In.class);
			// Bridge methods are skipped so that a generic setter overridden in a subclass is not
			// injected twice.
			if (in != null && !method.isBridge() && method.getParameterCount() == 1) {
				inject(action, method, in, context);
			}
		}
		invocation.addPreResultListener((done, resultCode) -> outject(done.getAction(), done.getInvocationContext()));
		return invocation.invoke();
	}

	private void inject(Object action, Method setter, In in, ActionContext context) throws Exception {
		// Resolves a type variable against the action's class, e.g. setForm(T) in a subclass that
		// fixes T; getRawType gives null when it cannot, and the erased parameter type is used
		// then.
		Class<?> type = TypeUtils.getRawType(setter.getGenericParameterTypes()[0], action.getClass());
		if (type == null) {
			type = setter.getParameterTypes()[0];
		}
		// Without an explicit name, the name comes from the setter: setUserForm gives "userForm".
		String name = in.name().isEmpty() ? StringUtils.uncapitalize(setter.getName().substring(3)) : in.name();
		Object value = null;
		for (ScopeType scope : in.scope()) {
			value = read(scope, name, in.nested(), context);
			if (value != null) {
				break;
			}
		}
		// A created value is injected only if it could be stored in the first listed scope, so the
		// action never holds an object that no scope keeps.
		if (value == null && in.create()) {
			Object created = type.getDeclaredConstructor().newInstance();
			if (write(in.scope()[0], name, in.nested(), created, context)) {
				value = created;
			}
		}
		// isInstance is false for null, so a value found nowhere leaves the action's field
		// unchanged.
		if (type.isInstance(value)) {
			setter.invoke(action, value);
		}
	}

	private void outject(Object action, ActionContext context) {
		for (Method getter : action.getClass().getMethods()) {
			Out out = getter.getAnnotation(Out.class);
			if (out == null || getter.isBridge() || getter.getParameterCount() != 0) {
				continue;
			}
			String name = out.name().isEmpty() ? StringUtils.uncapitalize(getter.getName().substring(3)) : out.name();
			try {
				Object value = getter.invoke(action);
				// Null getter results are not written, so they never remove a value already in a
				// scope.
				if (value != null) {
					for (ScopeType scope : out.scope()) {
						write(scope, name, out.nested(), value, context);
					}
				}
			} catch (InvocationTargetException | IllegalAccessException e) {
				log.error("Cannot store " + name + " of " + action.getClass().getName(), e);
			}
		}
	}

	private static Object read(ScopeType scope, String name, boolean nested, ActionContext context) {
		// For "form.address" only "form" is looked up in the scope; "address" is then read as a
		// property of it.
		String root = nested ? StringUtils.substringBefore(name, ".") : name;
		Object value = switch (scope) {
		case REQUEST -> context.getServletRequest().getAttribute(root);
		default -> {
			Map<String, Object> map = map(scope, context);
			yield map == null ? null : map.get(root);
		}
		};
		if (nested && value != null) {
			try {
				value = PropertyUtils.getProperty(value, StringUtils.substringAfter(name, "."));
			} catch (ReflectiveOperationException | RuntimeException e) {
				log.debug("No value at " + name, e);
				value = null;
			}
		}
		return value;
	}

	/**
	 * @return whether the value was stored: not where the scope (a conversation) or the parent of
	 *         a nested path is missing
	 */
	private static boolean write(ScopeType scope, String name, boolean nested, Object value, ActionContext context) {
		if (nested) {
			String parentName = StringUtils.substringBeforeLast(name, ".");
			// The parent is read as nested only if its own name still has a dot: "a.b.c" reads
			// "a.b" nested and sets "c" on it.
			Object parent = read(scope, parentName, parentName.contains("."), context);
			if (parent == null) {
				return false;
			}
			try {
				PropertyUtils.setProperty(parent, StringUtils.substringAfterLast(name, "."), value);
				return true;
			} catch (ReflectiveOperationException | RuntimeException e) {
				log.error("Cannot store " + name, e);
				return false;
			}
		}
		if (scope == ScopeType.REQUEST) {
			context.getServletRequest().setAttribute(name, value);
			return true;
		}
		Map<String, Object> map = map(scope, context);
		if (map != null) {
			map.put(name, value);
		}
		// A missing conversation gives a null map, and then nothing is stored and false is
		// returned.
		return map != null;
	}

	private static Map<String, Object> map(ScopeType scope, ActionContext context) {
		return switch (scope) {
		case APPLICATION -> context.getApplication();
		case SESSION -> context.getSession();
		case CONVERSATION -> {
			ConversationInterceptor.Conversation conversation = ConversationInterceptor.currentConversation(context);
			yield conversation == null ? null : conversation.getAttributes();
		}
		case REQUEST -> null;
		};
	}
}
