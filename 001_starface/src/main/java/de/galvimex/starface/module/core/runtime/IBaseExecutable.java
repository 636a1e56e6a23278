package de.galvimex.starface.module.core.runtime;

/**
 * Alle Executables müssen spätestens für die Ausführung dieses Interface implementieren.
 * 
 * Ausgenommen sind davon nur einzelne Abläufe für specialInfo (extern invoke), oder modul-impl. Variablen, die im
 * Editor eingesetzte Werte für die Ausführung entgegennehmen.
 * 
 *
 */
public interface IBaseExecutable extends IJavaExecutable<IRuntimeEnvironment> {
}
