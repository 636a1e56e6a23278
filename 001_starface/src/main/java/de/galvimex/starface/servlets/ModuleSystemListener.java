package de.galvimex.starface.servlets;

import de.galvimex.starface.ModuleSystemStart;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * The start of the web application: boots the module system and puts the ModuleRegistry into the
 * application scope as {@value #MODULE_REGISTRY}, where the actions read it; stops it again when
 * the application ends.
 */
public class ModuleSystemListener implements ServletContextListener {

	public static final String MODULE_REGISTRY = "moduleRegistry";

	@Override
	public void contextInitialized(ServletContextEvent event) {
		try {
			event.getServletContext().setAttribute(MODULE_REGISTRY, ModuleSystemStart.start());
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read the settings", e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		event.getServletContext().removeAttribute(MODULE_REGISTRY);
		ModuleSystemStart.stop();
	}
}
