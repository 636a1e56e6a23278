/*
 * Syntax error raised against an executable object when a variable's reference cannot be resolved;
 * for varName x and referencedVar y the message reads: Variable referenced in variable 'x' not
 * found: y.
 */
package de.galvimex.starface.module.core.runtime;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.SyntaxErrorException;

public class VariableNotFoundException extends SyntaxErrorException {

  private static final long serialVersionUID = 1L;

  public VariableNotFoundException(ExecutableObject erroneousChild, String varName, String referencedVar) {
    super(erroneousChild, "Variable referenced in variable '" + varName + "' not found: " + referencedVar, null);
  }

}
