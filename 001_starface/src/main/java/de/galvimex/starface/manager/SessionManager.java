package de.galvimex.starface.manager;

import de.galvimex.starface.servlets.LogoutServlet;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The open sessions of the web interface. The servlet container reports them to this listener;
 * the instances share them.
 */
@WebListener
public class SessionManager implements HttpSessionListener {

	private static final Logger log = LogManager.getLogger(SessionManager.class);

	private static final Set<HttpSession> SESSIONS = ConcurrentHashMap.newKeySet();

	@Override
	public void sessionCreated(HttpSessionEvent event) {
		SESSIONS.add(event.getSession());
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent event) {
		SESSIONS.remove(event.getSession());
	}

	/**
	 * Ends every open session, so that every user has to log in again.
	 */
	public void logoutAll(LogoutServlet.LogoutType reason) {
		log.info("Logging out all {} sessions: {}", SESSIONS.size(), reason);
		for (HttpSession session : SESSIONS) {
			try {
				session.invalidate();
			} catch (IllegalStateException alreadyInvalidated) {
				SESSIONS.remove(session);
			}
		}
	}
}
