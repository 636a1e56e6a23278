package de.galvimex.struts2.interceptors;

/**
 * Where {@link In} reads and {@link Out} writes a value.
 */
public enum ScopeType {
	/** the servlet context, shared by all users */
	APPLICATION,
	/** the HTTP session */
	SESSION,
	/** the current conversation of the HTTP session, see {@link ConversationInterceptor} */
	CONVERSATION,
	/** the attributes of the current request */
	REQUEST
}
