/*
 * Abstract base for the forms that edit one component's settings in the component editor. Each
 * form keeps the component it edits and a map of that component's var-arg variables, keyed by
 * variable id. The static factory picks the concrete form from the component's runtime type. Each
 * subclass names the tiles definition that renders it. A form built without a component returns
 * empty strings for its name and id.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.statement.CommentStatement;
import de.galvimex.starface.module.core.model.statement.ForkedFunctionCallStatement;
import de.galvimex.starface.module.core.model.statement.IEvaluableStatement;
import de.galvimex.starface.module.core.model.statement.PlainScriptStatement;
import de.galvimex.starface.module.core.model.statement.RegisterForCallEventsCallStatement;
import de.galvimex.starface.module.core.model.statement.TypedVariableDefinition;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.commentEditor.CommentForm;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.executableObject.ExecutableObjectForm;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.expressionEditor.ExpressionEditorForm;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.forkThreadEditor.ForkThreadEditorForm;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.registerCallEventsEditor.RegisterCallEventsEditorForm;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.scriptEditor.ScriptEditorForm;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.variableDefinitionEditor.VariableDefinitionForm;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.designer.development.function.init.VariableWrapper;
import de.galvimex.starface.module.ui.ComponentWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses pass the component to the constructor and fill the var-arg map through getVarArgs;
 * ConfigControl later reads that map.
 */
public abstract class ComponentConfigForm {

    /**
     * The component, which holds the data that this form displays
     */
    private final ExecutableObject _component;

    /**
     * The var-arg variables of the component, by variable id. Empty, if the component has none.
     */
    private Map<String, VariableWrapper> varArgs = new HashMap<>();


    /**
     * Returns the tiles definition that renders this form, for example the emptyConfig definition
     * for EmptyComponentForm.
     */
    public abstract String getTilesDefName();

    /**
     * Creates a new form for a component.
     */
    public ComponentConfigForm(ExecutableObject configuredComponent) {
        _component = configuredComponent;
    }

    public String getComponentName() {
        // The component is null for EmptyComponentForm, so views get "" instead of a null name.
        if (_component != null) {
            return _component.getName();
        } else {
            return "";
        }
    }

    public final String getComponentId() {
        if (_component != null) {
            return _component.getId();
        } else {
            return "";
        }
    }

    /**
     * Returns the live map, not a copy, so entries that subclasses put here are the ones
     * ConfigControl finds by id.
     */
    protected final Map<String, VariableWrapper> getVarArgs() {
        return varArgs;
    }


    /**
     * Creates a new {@link ComponentConfigForm} for the given component.
     * This form will then be used to enter according parameters for the component
     *
     * @param wrapper The component to create a form for.
     * @return A new {@link ComponentConfigForm}
     */
    public static ComponentConfigForm createForm(ComponentWrapper<ExecutableObject, Control> wrapper) {
        // With no selection there is nothing to configure, so the empty form is shown.
        if (wrapper == null) return new EmptyComponentForm();

        // The checks run in this order and the first match wins. A statement that implements
        // IEvaluableStatement and is also a forked or register-for-call-events statement therefore
        // gets the expression editor.
        if (wrapper.getWrappedElement() instanceof PlainScriptStatement) {
            return new ScriptEditorForm((PlainScriptStatement) wrapper.getWrappedElement());
        } else if (wrapper.getWrappedElement() instanceof Function) {
            // Functions get the empty form, not the generic ExecutableObjectForm that would
            // otherwise catch them at the end.
            return new EmptyComponentForm();
        } else if (wrapper.getWrappedElement() instanceof CommentStatement) {
            return new CommentForm((CommentStatement) wrapper.getWrappedElement());
        } else if (wrapper.getWrappedElement() instanceof TypedVariableDefinition) {
            return new VariableDefinitionForm((TypedVariableDefinition) wrapper.getWrappedElement());
        } else if (wrapper.getWrappedElement() instanceof IEvaluableStatement) {
            return new ExpressionEditorForm((IEvaluableStatement) wrapper.getWrappedElement());
        } else if (wrapper.getWrappedElement() instanceof ForkedFunctionCallStatement) {
            return new ForkThreadEditorForm((ForkedFunctionCallStatement) wrapper.getWrappedElement());
        } else if (wrapper.getWrappedElement() instanceof RegisterForCallEventsCallStatement) {
            return new RegisterCallEventsEditorForm((RegisterForCallEventsCallStatement) wrapper.getWrappedElement());
        } else {
            // Any other component falls through to the generic form, which lists its input and
            // output variables.
            return new ExecutableObjectForm(wrapper.getWrappedElement());
        }
    }
}
