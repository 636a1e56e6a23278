package de.galvimex.starface.module.core.runtime;

/**
 * Range a variable is visible in; each constant notes its own range.
 */
public enum VariableScope {
  Instance,   // instance wide
  Module,     // module wide
  Thread,     // thread wide
  Channel,  // channel scope
  System;
}
