package de.galvimex.starface.servlets;

/**
 * The logout of the web interface.
 */
public final class LogoutServlet {

	/**
	 * Why users are logged out.
	 */
	public enum LogoutType {
		SERVER_RESTORE
	}

	private LogoutServlet() {
	}
}
