/*
 * Unchecked exception whose message is the caller's hint about an unsupported variable type.
 */
package de.galvimex.starface.module.core.runtime;

public class UnsupportedVariableTypeError extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public UnsupportedVariableTypeError(String hint) {
    super(hint);
  }

}
