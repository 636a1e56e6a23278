package de.galvimex.struts2.interceptors;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.struts2.ActionContext;
import org.apache.struts2.ActionInvocation;
import org.apache.struts2.dispatcher.Parameter;
import org.apache.struts2.interceptor.AbstractInterceptor;
import org.apache.struts2.interceptor.ValidationAware;

/**
 * Keeps conversations inside the HTTP session, so that one session can hold several of them (one
 * per designer window). A request names its conversation by the parameter {@value #PARAMETER}; an
 * action method marked {@link Begin} gets a new one, a method marked {@link End} removes it once it
 * has run without action errors. Runs before the {@link BijectionInterceptor}.
 */
public class ConversationInterceptor extends AbstractInterceptor {

	private static final long serialVersionUID = 1L;

	/** The request parameter that carries the conversation id. */
	public static final String PARAMETER = "conversationId";

	private static final String CONVERSATIONS = ConversationInterceptor.class.getName() + ".conversations";
	private static final String CURRENT = ConversationInterceptor.class.getName() + ".current";

	/**
	 * The values of one conversation, by name.
	 */
	public static class Conversation implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String id = UUID.randomUUID().toString();
		private final Map<String, Object> attributes = new ConcurrentHashMap<>();

		public String getId() {
			return id;
		}

		public Map<String, Object> getAttributes() {
			return attributes;
		}
	}

	/**
	 * @return the conversation of the running request, or null when it names none and its method
	 *         begins none
	 */
	public static Conversation currentConversation(ActionContext context) {
		return (Conversation) context.get(CURRENT);
	}

	@Override
	@SuppressWarnings("unchecked")
	public String intercept(ActionInvocation invocation) throws Exception {
		ActionContext context = invocation.getInvocationContext();
		Map<String, Object> session = context.getSession();
		Map<String, Conversation> conversations;
		synchronized (ConversationInterceptor.class) {
			conversations = (Map<String, Conversation>) session.get(CONVERSATIONS);
			if (conversations == null) {
				conversations = new ConcurrentHashMap<>();
				session.put(CONVERSATIONS, conversations);
			}
		}
		Method method = actionMethod(invocation);
		Conversation conversation = null;
		if (method != null && method.isAnnotationPresent(Begin.class)) {
			conversation = new Conversation();
			conversations.put(conversation.getId(), conversation);
		} else {
			Parameter id = context.getParameters().get(PARAMETER);
			if (id.isDefined()) {
				conversation = conversations.get(id.getValue());
			}
		}
		context.put(CURRENT, conversation);

		String result = invocation.invoke();

		if (conversation != null && method != null && method.isAnnotationPresent(End.class)
				&& !(invocation.getAction() instanceof ValidationAware action && action.hasActionErrors())) {
			conversations.remove(conversation.getId());
		}
		return result;
	}

	/**
	 * @return the public method the invocation runs, or null
	 */
	static Method actionMethod(ActionInvocation invocation) {
		try {
			return invocation.getAction().getClass().getMethod(invocation.getProxy().getMethod());
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
}
