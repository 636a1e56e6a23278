package de.galvimex.starface.module.core.runtime;

/**
 * Marker-Interface for AGI-Extensions.
 * 
 * @see IJavaExecutable
 * 
 */
public interface IAGIJavaExecutable extends IJavaExecutable<IAGIRuntimeEnvironment> {

}
