/*
 * Describes this function package to the runtime with a fixed id, display name and description.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

public class ModuleDescriptor implements IModuleDefinition
{

  @Override
  public String getId() {
    // A constant; every call returns the same id.
    return "starface.callHandling.uci";
  }

  @Override
  public String getName() {
    return "UCI 3.0";
  }

  @Override
  public String getDescription() {
    return "This package provides functions to handle UCI.";
  }

}
