// Stand-in for the PBX core: data that the call handling passes to a module.
package de.starface.ch.processing.externalService.module;

public class ModuleData {
}
