package de.galvimex.starface.module.core.runtime;

/**
 * Alle Executables müssen spätestens für die Ausführung dieses Interface implementieren.
 * Ausgenommen sind davon nur einzelne Abläufe für specialInfo (extern invoke), oder modul-impl.
 * Variablen, die im Editor eingesetzte Werte für die Ausführung entgegennehmen.
 * 
 *
 */
public interface IJavaExecutable<E extends IRuntimeEnvironment> {
	/**
	 * Declares Exception, so implementations may throw any checked exception. E fixes which
	 * environment type the caller must pass.
	 */
	void execute(final E environment) throws Exception;
}
