/*
 * A script statement holding BeanShell code. Its validation runs the script text through the
 * BeanShell parser and records a syntax error for the first parse failure, and its name and GUI
 * text are the fixed string BeanShell script.
 */
package de.galvimex.starface.module.core.model.statement;

import bsh.ParseException;
import bsh.Parser;

import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.errors.SyntaxError;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.StringReader;

@XmlRootElement(name = "beanShellScript")
public final class BeanShellScript extends PlainScriptStatement {

    private static final long serialVersionUID = 1L;


    /**
     * default constructor
     */
    public BeanShellScript() {
        // Only the default constructor sets this help description; the script-taking constructor
        // leaves the description to the superclass.
        super();
        this.setDescription("Component for writing your own BeanShell script. " + "For syntax reference please look at www.beanshell.org "
                + "From BeanShell script you can access all Java functionalities and all " + "Module-Functions like in Function-Designer.");
    }


    /**
     * @param script BeanShell script
     * @throws SyntaxErrorException
     */
    public BeanShellScript(final String script) throws SyntaxErrorException {
        super(script);
    }


    @Override
    public String getGUIString() {
        return this.getName();
    }


    @Override
    public String getName() {
        return "BeanShell script";
    }


    @Override
    public void validate() {
        super.validate();

        if (this.getDisabled()) {
            return;
        }

        // Parses without executing anything: Line() is called until it reports the end of input.
        // The catch sits outside the loop, so parsing stops at the first ParseException and only
        // that message is recorded.
        Parser parser = new Parser(new StringReader(this.getScript()));
        try {
            while (!parser.Line()) {
                /*
                 * parse line by line until the end of the script is reached
                 */
            }
        } catch (ParseException e) {
            this.addError(new SyntaxError(e.getMessage()));
        }
    }
}
