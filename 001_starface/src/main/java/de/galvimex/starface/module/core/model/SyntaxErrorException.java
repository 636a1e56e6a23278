/*
 * An exception that points at the ExecutableObject holding a syntax error, and that can carry
 * source code. The message is the given text, a new line, then the child's GUI string. The source
 * code stays null until setSourceCode is called.
 */
package de.galvimex.starface.module.core.model;

public class SyntaxErrorException extends ModuleException implements IHasSourceCode{

	private static final long serialVersionUID = 1L;
	private ExecutableObject erroneousChild;
	private String sourceCode;
	
	public SyntaxErrorException(ExecutableObject erroneousChild, String msg, Throwable cause) {
		// The child must be non-null, because its GUI string is read while the message is built.
		super(msg + "\n" + erroneousChild.getGUIString(), cause);
		this.erroneousChild = erroneousChild;
	}

	public ExecutableObject getErroneousChild() {
		return erroneousChild;
	}

	public void setErroneousChild(ExecutableObject erroneousChild) {
		this.erroneousChild = erroneousChild;
	}

	@Override
	public String getSourceCode() {
		return this.sourceCode;
	}
	
	public void setSourceCode(String sourceCode){
		this.sourceCode = sourceCode;
	}
}
