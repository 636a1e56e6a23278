/*
 * Maps the component selected in the component tree to the configuration form that edits it.
 * createForm unwraps the wrapped InputGUIObject and checks its concrete type. It then looks up the
 * input variable that element is bound to in the given module. Finally it builds the matching
 * ComponentConfigForm subclass with a tile name that chooses its view. Null wrappers and unknown
 * types yield an empty form.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.core.model.gui.bool.Checkbox;
import de.galvimex.starface.module.core.model.gui.date.DateTimeInput;
import de.galvimex.starface.module.core.model.gui.descriptive.Headline;
import de.galvimex.starface.module.core.model.gui.descriptive.Infotext;
import de.galvimex.starface.module.core.model.gui.number.NumberChoice;
import de.galvimex.starface.module.core.model.gui.number.NumberInput;
import de.galvimex.starface.module.core.model.gui.number.NumberList;
import de.galvimex.starface.module.core.model.gui.resource.KeyValueMap;
import de.galvimex.starface.module.core.model.gui.resource.UploadFileInput;
import de.galvimex.starface.module.core.model.gui.starface.GroupSelection;
import de.galvimex.starface.module.core.model.gui.starface.UserSelection;
import de.galvimex.starface.module.core.model.gui.text.PasswordInput;
import de.galvimex.starface.module.core.model.gui.text.TextChoice;
import de.galvimex.starface.module.core.model.gui.text.TextInput;
import de.galvimex.starface.module.core.model.gui.text.TextList;
import de.galvimex.starface.module.core.model.gui.timer.TimerSettingsInput;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.accountComponent.AccountComponentForm;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.checkboxComponent.CheckboxComponentForm;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.dateTimeComponent.DateTimeComponentForm;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.descriptiveComponent.DescriptiveComponentForm;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.emptyComponent.EmptyComponentForm;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.listComponent.ListComponentForm;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.mapComponent.MapComponentForm;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.resourceComponent.ResourceComponentForm;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.selectionComponent.SelectionComponentForm;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.singleValueComponent.SingleValueComponentForm;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.timerComponent.TimerComponentForm;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;

public class ConfigFormFactory {

	/**
	 * Picks the form by testing the wrapped element against each supported type in turn, and the
	 * first matching instanceof wins: if an element were an instance of two listed types, the
	 * earlier branch decides. Each branch looks up the bound variable in the module by the
	 * element's variable id and passes it, with a tile name, to the new form. The module is
	 * dereferenced only inside a matching branch, so it must be non-null whenever the element is
	 * of a listed type.
	 */
	public static ComponentConfigForm<?> createForm(ComponentWrapper<InputGUIObject, Control> wrapper,
			de.galvimex.starface.module.core.model.Module module) {
		// A null wrapper gets an EmptyComponentForm, just like an element of an unlisted type.
		// Every path returns a new form, so callers never receive null.
		if (wrapper == null)
			return new EmptyComponentForm();

		// PasswordInput is tested before TextInput and shares the "textInputComponent" tile, so
		// password fields reuse the text input view while keeping their own type argument on the
		// form.
		if (wrapper.getWrappedElement() instanceof PasswordInput) {
			PasswordInput descriptor = (PasswordInput) wrapper.getWrappedElement();
			Variable variable = module.getInputVar(descriptor.getVariableId());

			return new SingleValueComponentForm<PasswordInput>(descriptor, variable, "textInputComponent");
		} else if (wrapper.getWrappedElement() instanceof TextInput) {
			TextInput descriptor = (TextInput) wrapper.getWrappedElement();
			Variable variable = module.getInputVar(descriptor.getVariableId());

			return new SingleValueComponentForm<TextInput>(descriptor, variable, "textInputComponent");
		} else if (wrapper.getWrappedElement() instanceof TextChoice) {
			TextChoice descriptor = (TextChoice) wrapper.getWrappedElement();
			Variable variable = module.getInputVar(descriptor.getVariableId());

			return new SelectionComponentForm<TextChoice>(descriptor, variable, "textChoiceComponent");
		} else if (wrapper.getWrappedElement() instanceof TextList) {
			TextList descriptor = (TextList) wrapper.getWrappedElement();
			Variable variable = module.getInputVar(descriptor.getVariableId());

			return new ListComponentForm<TextList>(descriptor, variable, "textListComponent");
		} else if (wrapper.getWrappedElement() instanceof NumberInput) {
			NumberInput descriptor = (NumberInput) wrapper.getWrappedElement();
			Variable variable = module.getInputVar(descriptor.getVariableId());

			return new SingleValueComponentForm<NumberInput>(descriptor, variable, "numberInputComponent");
		} else if (wrapper.getWrappedElement() instanceof NumberChoice) {
			NumberChoice descriptor = (NumberChoice) wrapper.getWrappedElement();
			Variable variable = module.getInputVar(descriptor.getVariableId());

			return new SelectionComponentForm<NumberChoice>(descriptor, variable, "numberChoiceComponent");
		} else if (wrapper.getWrappedElement() instanceof NumberList) {
			NumberList descriptor = (NumberList) wrapper.getWrappedElement();
			Variable variable = module.getInputVar(descriptor.getVariableId());

			return new ListComponentForm<NumberList>(descriptor, variable, "numberListComponent");
		} else if (wrapper.getWrappedElement() instanceof Checkbox) {
			Checkbox descriptor = (Checkbox) wrapper.getWrappedElement();
			Variable variable = module.getInputVar(descriptor.getVariableId());

			return new CheckboxComponentForm(descriptor, variable, "checkboxComponent");
		} else if (wrapper.getWrappedElement() instanceof Headline) {
			Headline descriptor = (Headline) wrapper.getWrappedElement();
			Variable variable = module.getInputVar(descriptor.getVariableId());

			return new DescriptiveComponentForm(descriptor, variable, "headlineComponent");
		} else if (wrapper.getWrappedElement() instanceof Infotext) {
			Infotext descriptor = (Infotext) wrapper.getWrappedElement();
			Variable variable = module.getInputVar(descriptor.getVariableId());

			return new DescriptiveComponentForm(descriptor, variable, "infotextComponent");
		} else if (wrapper.getWrappedElement() instanceof KeyValueMap) {
			KeyValueMap descriptor = (KeyValueMap) wrapper.getWrappedElement();
			Variable variable = module.getInputVar(descriptor.getVariableId());

			return new MapComponentForm(descriptor, variable, "mapComponent");
		} else if (wrapper.getWrappedElement() instanceof TimerSettingsInput) {
			TimerSettingsInput descriptor = (TimerSettingsInput) wrapper.getWrappedElement();
			Variable variable = module.getInputVar(descriptor.getVariableId());
			return new TimerComponentForm(descriptor,module, variable, "timerComponent");
		} else if (wrapper.getWrappedElement() instanceof UploadFileInput) {
			UploadFileInput descriptor = (UploadFileInput) wrapper.getWrappedElement();
			Variable variable = module.getInputVar(descriptor.getVariableId());
			return new ResourceComponentForm(descriptor, module, variable, "resourceComponent");
		} else if (wrapper.getWrappedElement() instanceof UserSelection) {
			UserSelection descriptor = (UserSelection) wrapper.getWrappedElement();
			Variable variable = module.getInputVar(descriptor.getVariableId());
			return new AccountComponentForm<UserSelection>(descriptor, variable, "accountComponent");
		} else if (wrapper.getWrappedElement() instanceof GroupSelection) {
			GroupSelection descriptor = (GroupSelection) wrapper.getWrappedElement();
			Variable variable = module.getInputVar(descriptor.getVariableId());
			return new AccountComponentForm<GroupSelection>(descriptor, variable, "accountComponent");
		} else if (wrapper.getWrappedElement() instanceof DateTimeInput) {
			DateTimeInput descriptor = (DateTimeInput) wrapper.getWrappedElement();
			Variable variable = module.getInputVar(descriptor.getVariableId());
			return new DateTimeComponentForm(descriptor, variable, "dateTimeComponent");
		} else {
			return new EmptyComponentForm();
		}

	}
}
