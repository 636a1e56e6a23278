package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.executableObject;

import de.galvimex.starface.module.core.model.AccessMode;
import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.ComponentConfigForm;
import de.galvimex.starface.module.designer.development.function.init.VariableWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.struts.action.ActionErrors;

/**
 * Form that is displayed when configuring a standard ExecutableObject
 */
public class ExecutableObjectForm extends ComponentConfigForm {
    /**
     * Wrappers are built once in the constructor and reused for every submit of this form.
     */
    private final List<VariableWrapper> inputVariables;
    private final List<VariableWrapper> outputVariables;
    private final ExecutableObject executableObject;


    /**
     * @param call The call this form displays
     */
    public ExecutableObjectForm(ExecutableObject call) {
        super(call);
        executableObject = call;
        inputVariables = new ArrayList<>();
        if (executableObject.getInputVars() != null) {
            for (Variable inputVar : executableObject.getInputVars()) {
                final VariableWrapper wrapper = new VariableWrapper(inputVar, executableObject, AccessMode.Read);
                if (wrapper.isVarArg()) {
                    getVarArgs().put(inputVar.getId(), wrapper);
                }

                inputVariables.add(wrapper);
            }
        }
        outputVariables = new ArrayList<>();
        if (executableObject.getOutputVars() != null) {
            for (Variable outputVar : executableObject.getOutputVars()) {
                // Now enable the out-variables to be assigned (by-value or ByRef)
                outputVar.setValueByReferenceAllowed(true);
                outputVar.setValueByReference(false);
                outputVariables.add(new VariableWrapper(outputVar, executableObject, AccessMode.Write));
            }
        }
    }

    public String getName() {
        return executableObject.getName();
    }

    /**
     * @return The wrapped variables this call has as inputs
     */
    public List<VariableWrapper> getInputVariables() {
        return inputVariables;
    }

    public List<VariableWrapper> getOutputVariables() {
        return outputVariables;
    }

    /**
     * Always returns an empty error set, so this form never blocks a submit.
     */
    public ActionErrors validate() {
        return new ActionErrors();
    }


    /**
     * @return Whether the target component has sub-components
     */
    public boolean getHasSubcomponents() {
        // True only for a container with at least one child.
        return executableObject instanceof ExecutableContainer && !((ExecutableContainer) executableObject).getChildren().isEmpty();
    }

    /**
     * @return The HTML-escaped description of the component
     */
    public String getFullDescription() {
        // Escaped because the description is embedded in HTML. A text like "a<b" becomes "a&lt;b".
        return StringEscapeUtils.escapeHtml4(executableObject.getDescription());
    }

    /**
     * @return The URL of the component's description
     */
    public String getHelpUrl() {
        // Returned as stored, without escaping.
        return executableObject.getDescriptionURL();
    }

    public ExecutableObject getExecutableObject() {
        return executableObject;
    }

    @Override
    public String getTilesDefName() {
        return "moduleDesigner.development.function.edit.componentEditor.componentConfig.executableObject";
    }


}
