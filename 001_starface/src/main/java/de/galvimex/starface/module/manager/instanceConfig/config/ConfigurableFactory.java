/*
 * Turns module input descriptors and their stored variable values into Configurable objects for
 * the instance configuration dialogs. The generic buildConfig(descriptor, project, module, locale)
 * resolves the variable, then dispatches by descriptor subtype to a type-specific overload. Each
 * overload first calls copyBasicProperties for label, default value, help URL and escaped
 * description, then adds its own data. Resources named by a variable's value are looked up in the
 * project's instance object first and in the module second. buildConfig(module, project, locale)
 * separately builds the dialog-level config, choosing between the setup form, the service form and
 * the default form.
 */
package de.galvimex.starface.module.manager.instanceConfig.config;

import de.galvimex.commons.util.StringUtil;
import de.galvimex.starface.CATManager;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleInstanceProject;
import de.galvimex.starface.module.core.model.ModuleType;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.entryPoint.AGIServiceEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.AGIServiceEntryPoint.ConfigScope;
import de.galvimex.starface.module.core.model.entryPoint.RpcEntryPoint;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.core.model.gui.ResourceKeyEntry.PropertyName;
import de.galvimex.starface.module.core.model.gui.bool.Checkbox;
import de.galvimex.starface.module.core.model.gui.date.DateTimeInput;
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
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.model.resource.ListResource;
import de.galvimex.starface.module.core.model.resource.MapResource;
import de.galvimex.starface.module.core.model.resource.TimerSettingsResource;
import de.galvimex.starface.persistence.databean.core.Group;
import de.galvimex.starface.persistence.databean.core.InstanceNumberBean;
import de.galvimex.starface.persistence.databean.core.Person;
import de.galvimex.starface.tags.KeyValue;
import de.galvimex.starface.util.comparator.PhoneNumberComparator;

import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ConfigurableFactory {

    /**
     * Group picker: the stored value is parsed as an account id and resolved to the group's
     * description. Any exception, such as a non-numeric value or a failed lookup, falls back to
     * "---" plus the raw value, so "abc" is shown as "---abc".
     */
    public AccountConfig buildConfig(final GroupSelection input, final Variable variable, final ModuleInstanceProject project, final Module module, final Locale locale){
        assert (variable != null);
        assert (input != null);

        final AccountConfig config = new AccountConfig(variable);
        copyBasicProperties(input, config, locale);

        try {
            final Group group = CATManager.getInstance().getGroupHandler().getGroupForAccount(Integer.valueOf(variable.getValue()));
            config.setAccountName(group.getDescription());
        } catch (final Exception e){
            config.setAccountName("---" + variable.getValue());
        }
        config.setValue(variable.getValue());
        // False marks a group choice; the UserSelection overload builds the same AccountConfig
        // type but sets true.
        config.setUserSelection(false);

        return config;
    }

    /**
     * Checkbox: only the basic properties and the raw stored value; no length limit or validation
     * pattern is set.
     */
    public SimpleInputConfig buildConfig(final Checkbox input, final Variable variable, final ModuleInstanceProject project, final Module module, final Locale locale) {
        assert (input != null);
        assert (variable != null);

        final SimpleInputConfig simpleInputConfig = new SimpleInputConfig(variable);
        copyBasicProperties(input, simpleInputConfig, locale);
        simpleInputConfig.setValue(variable.getValue());
        return simpleInputConfig;
    }

    /**
     * The variable id of the descriptor selects the variable. Without a project, module must be
     * non-null, since the lookup falls back to module.getInputVar.
     */
    public Configurable buildConfig(final InputGUIDescriptor descriptor, final ModuleInstanceProject project, final Module module, final Locale locale){
        Variable variable = null;

       if (project != null){
           variable = project.getObject().getInputVar(descriptor.getVariableId());
       } else {
           variable = module.getInputVar(descriptor.getVariableId());
       }

        // The first matching instanceof branch wins, so a descriptor matching several types is
        // handled by the earlier branch; reordering the branches can change which overload runs.
        if (descriptor instanceof TextChoice) {
            return buildConfig((TextChoice) descriptor, variable, project, module, locale);
        } else if (descriptor instanceof NumberChoice) {
            return buildConfig((NumberChoice) descriptor, variable, project, module, locale);
        } else if (descriptor instanceof GroupSelection) {
            return buildConfig((GroupSelection) descriptor, variable, project, module, locale);
        } else if (descriptor instanceof UserSelection) {
            return buildConfig((UserSelection) descriptor, variable, project, module, locale);
        } else if (descriptor instanceof TextList) {
            return buildConfig((TextList) descriptor, variable, project, module, locale);
        } else if (descriptor instanceof NumberList) {
            return buildConfig((NumberList) descriptor, variable, project, module, locale);
        } else if (descriptor instanceof KeyValueMap) {
            return buildConfig((KeyValueMap) descriptor, variable, project, module, locale);
        } else if (descriptor instanceof UploadFileInput) {
            return buildConfig((UploadFileInput) descriptor, variable, project, module, locale);
        } else if (descriptor instanceof PasswordInput) {
            return buildConfig((PasswordInput) descriptor, variable, project, module, locale);
        } else if (descriptor instanceof TextInput) {
            return buildConfig((TextInput) descriptor, variable, project, module, locale);
        } else if (descriptor instanceof NumberInput) {
            return buildConfig((NumberInput) descriptor, variable, project, module, locale);
        } else if (descriptor instanceof TimerSettingsInput) {
            return buildConfig((TimerSettingsInput) descriptor, variable, project, module, locale);
        } else if (descriptor instanceof DateTimeInput){
            return buildConfig((DateTimeInput)descriptor, variable, project, module, locale);
        } else if (descriptor instanceof Checkbox) {
            return buildConfig((Checkbox)descriptor, variable, project, module, locale);
        } else {
            // Unknown descriptor types get an EmptyConfig keyed only by the variable id. It sets
            // the same four properties as copyBasicProperties, but stores the description as
            // returned, without tag removal or escaping.
            final EmptyConfig ret = new EmptyConfig(descriptor.getVariableId());
            ret.setLabel(descriptor.getResourcekeyValue(PropertyName.NAME, locale));
            ret.setDefaultValue(descriptor.getDefaultValue());
            ret.setHelpUrl(descriptor.getResourcekeyValue(PropertyName.URL, locale));
            ret.setDescription(descriptor.getResourcekeyValue(PropertyName.DESCRIPTION, locale));

            return ret;
        }
    }

    // Einzelne Typen

    public MultiKeyValueConfig buildConfig(final KeyValueMap input, final Variable variable, final ModuleInstanceProject project, final Module module, final Locale locale){
        // Key/value map: the column headers come from the HEADER_KEY and HEADER_VALUE resource
        // keys, and the variable's value names a map resource.
        assert (variable != null);

        final MultiKeyValueConfig config = new MultiKeyValueConfig(variable);
        copyBasicProperties(input, config, locale);

        config.setKeyName(input.getResourcekeyValue(PropertyName.HEADER_KEY, locale));
        config.setValueName(input.getResourcekeyValue(PropertyName.HEADER_VALUE, locale));

        // Project-first lookup: a map on the instance object takes precedence over the module's
        // map of the same name. If neither exists, the elements are left as the config was
        // constructed.
        MapResource mapResource = null;
        if (project != null){
            mapResource = project.getObject().getMapResource(variable.getValue());
        }
        if (mapResource == null && module != null){
            mapResource = module.getMapResource(variable.getValue());
        }
        if (mapResource != null) {
            // Each map entry becomes one KeyValue, in the map's iteration order, collected into a
            // LinkedList.
            final List<KeyValue> elements = mapResource.getMap().entrySet().stream()
                    .map(pair -> new KeyValue(pair.getKey(), pair.getValue()))
                    .collect(Collectors.toCollection(LinkedList::new));
            config.setElements(elements);
        }

        return config;
    }

    /**
     * Builds the dialog config. Without a project, or when the project has no instance object, the
     * setup form is produced. Otherwise the module type decides between the service form and the
     * default form.
     */
    public InstanceConfig buildConfig(final Module module, final ModuleInstanceProject project, final Locale locale){
        assert (module != null);
        // Braucht man das Eingabeformular auf Projekt Basis, oder für das Setup
        if (project == null || project.getObject() == null){
            // Setup form: the module name serves as both name and description, and the module id
            // is used as instance id. No RPC descriptions are added here.
            final DefaultInstanceConfig ret = new DefaultInstanceConfig(module);
            ret.setName(module.getName());
            ret.setDescription(module.getName());
            ret.setInstanceId(module.getId());
            return ret;
        }
        // Ab hier handelt es sich um die Dialoge im Projekt Kontext

        boolean service = ModuleType.SERVICE == module.getModuleType();
        // SERVICE modules always get the service form. An EXTENDED module gets it only if at least
        // one AGI entry point, searched across all config scopes, has INSTANCE scope; the loop
        // stops at the first such entry point. Every other module type gets the default form.
        if (ModuleType.EXTENDED == module.getModuleType()){
            for (final AGIServiceEntryPoint ep : module.getAgiServiceEntryPoints(EnumSet.allOf(ConfigScope.class))){
                if (ConfigScope.INSTANCE == ep.getServiceScope()){
                    // Wenn es irgendeinen EP gibt, der auf Instanz gesetzt ist,
                    // wird das Service Interface für den Inhalt genutzt
                    service = true;
                    break;
                }
            }
        }
        if (service){
            // Service form: instance name, description and id, plus the available internal and
            // external numbers and the instance's AGI service numbers. The service numbers are
            // sorted with a comparator built from that same list, then the RPC descriptions are
            // added.
            final ServiceInstanceConfig ret = new ServiceInstanceConfig(module);
            ret.setName(project.getObject().getName());
            ret.setDescription(project.getObject().getDescription());
            ret.setInstanceId(project.getObject().getId());
            ret.setInNumbers(CATManager.getInstance().getCatConnectorPGSQL().getAvailableInternalPhoneNumbers());
            ret.setExNumbers(CATManager.getInstance().getCatConnectorPGSQL().getAvailableExternalPhoneNumbers());
            final List<InstanceNumberBean> serviceNumbers = CATManager.getInstance().getCatConnectorPGSQL().getInstanceAGIServices(project.getObject().getId());
            ret.setServiceNumbers(serviceNumbers.stream().sorted(PhoneNumberComparator.getComparator(serviceNumbers)).collect(Collectors.toList()));
            addRpcDescriptions(module, ret);
            return ret;
        }

        // Default form: instance name, description and id plus RPC descriptions, but no phone
        // number lists.
        final DefaultInstanceConfig ret = new DefaultInstanceConfig(module);
        ret.setName(project.getObject().getName());
        ret.setDescription(project.getObject().getDescription());
        ret.setInstanceId(project.getObject().getId());
        addRpcDescriptions(module, ret);
        return ret;
    }

    /**
     * NumberInput: the raw value, plus the descriptor's max length and validation regexp; the same
     * steps as the TextInput and PasswordInput overloads.
     */
    public SimpleInputConfig buildConfig(final NumberInput input, final Variable variable, final ModuleInstanceProject project, final Module module, final Locale locale){
        assert (input != null);
        assert (variable != null);

        final SimpleInputConfig config = new SimpleInputConfig(variable);
        copyBasicProperties(input, config, locale);

        config.setValue(variable.getValue());

        config.setMaxLength(input.getMaxLength());
        config.setValidationRegexp(input.getValidationRegexp());

        return config;
    }

    /**
     * NumberChoice: the selected index starts at the descriptor's default selection and moves to
     * the stored value's position if that differs.
     */
    public SelectByIndexConfig buildConfig(final NumberChoice input, final Variable variable, final ModuleInstanceProject project, final Module module, final Locale locale){
        assert (input != null);
        assert (variable != null);

        final SelectByIndexConfig config = new SelectByIndexConfig(variable);
        copyBasicProperties(input, config, locale);

        config.setValue(variable.getValue());
        final List<String> choices = input.getChoices();
        //Falls der alte Wert nicht der Standardauswahl entspricht
        int index = input.getDefaultSelection();
        // The default selection must be a valid index whenever choices is non-empty, or get
        // throws. If the default choice differs from the stored value, all choices are scanned and
        // the last equal entry's index wins; without a match the default index stays. Example:
        // choices ["1","2","2"], default 0, value "2" gives index 2.
        if (!choices.isEmpty() && !choices.get(index).equals(variable.getValue())){
            int i = 0;
            for (final String choice : choices){
                if (choice.equals(variable.getValue())){
                    index = i;
                }
                i ++;
            }
        }

        config.setSelectedIndex(index);
        config.setChoices(choices);

        return config;
    }

    /**
     * NumberList: the list name comes from the LIST_NAME key, and a fixed validation regexp "\d"
     * is set for the entries.
     */
    public MultiValueConfig buildConfig(final NumberList input, final Variable variable, final ModuleInstanceProject project, final Module module, final Locale locale) {
        assert (variable != null);

        final MultiValueConfig config = new MultiValueConfig(variable);
        copyBasicProperties(input, config, locale);
        
        config.setListName(input.getResourcekeyValue(PropertyName.LIST_NAME, locale));
        config.setValidationRegexp("\\d");

        // The variable's value names a list resource, searched in the instance object first and
        // then in the module. If neither has it, the elements are not set.
        ListResource listRessource = null;
        if (project != null){
            listRessource = project.getObject().getListResource(variable.getValue());
        }
        if (listRessource == null && module != null){
            listRessource = module.getListResource(variable.getValue());
        }
        if (listRessource != null) {
            config.setElements(listRessource.getValues());
        }

        return config;
    }

    /**
     * PasswordInput: the raw value is placed into the config like a text field, with the
     * descriptor's length limit and regexp.
     */
    public SimpleInputConfig buildConfig(final PasswordInput input, final Variable variable, final ModuleInstanceProject project, final Module module, final Locale locale){
        assert (input != null);
        assert (variable != null);

        final SimpleInputConfig config = new SimpleInputConfig(variable);
        copyBasicProperties(input, config, locale);

        config.setValue(variable.getValue());

        config.setMaxLength(input.getMaxLength());
        config.setValidationRegexp(input.getValidationRegexp());

        return config;
    }

    /**
     * TextInput: the raw value plus the descriptor's max length and validation regexp.
     */
    public SimpleInputConfig buildConfig(final TextInput input, final Variable variable, final ModuleInstanceProject project, final Module module, final Locale locale){
        assert (input != null);
        assert (variable != null);

        final SimpleInputConfig config = new SimpleInputConfig(variable);
        copyBasicProperties(input, config, locale);

        config.setValue(variable.getValue());

        config.setMaxLength(input.getMaxLength());
        config.setValidationRegexp(input.getValidationRegexp());

        return config;
    }

    /**
     * TextChoice: selection works as in the NumberChoice overload, e.g. choices ["a","b"], default
     * 0, value "b" gives index 1.
     */
    public SelectByIndexConfig buildConfig(final TextChoice input, final Variable variable, final ModuleInstanceProject project, final Module module, final Locale locale){
        assert (input != null);
        assert (variable != null);

        final SelectByIndexConfig config = new SelectByIndexConfig(variable);
        copyBasicProperties(input, config, locale);

        config.setValue(variable.getValue());
        final List<String> choices = input.getChoices();
        //Falls der alte Wert nicht der Standardauswahl entspricht
        int index = input.getDefaultSelection();
        if (!choices.isEmpty() && !choices.get(index).equals(variable.getValue())){
            int i = 0;
            for (final String choice : choices){
                if (choice.equals(variable.getValue())){
                    index = i;
                }
                i ++;
            }
        }

        config.setSelectedIndex(index);
        config.setChoices(choices);

        return config;
    }

    /**
     * TextList: like NumberList, with a project-first list resource lookup, but no validation
     * regexp is set.
     */
    public MultiValueConfig buildConfig(final TextList textList, final Variable variable, final ModuleInstanceProject project, final Module module, final Locale locale) {
        assert (variable != null);

        final MultiValueConfig config = new MultiValueConfig(variable);
        copyBasicProperties(textList, config, locale);
        
        config.setListName(textList.getResourcekeyValue(PropertyName.LIST_NAME, locale));

        ListResource listRessource = null;
        if (project != null){
            listRessource = project.getObject().getListResource(variable.getValue());
        }
        if (listRessource == null && module != null){
            listRessource = module.getListResource(variable.getValue());
        }
        if (listRessource != null) {
            config.setElements(listRessource.getValues());
        }

        return config;
    }

    /**
     * Timer settings: the variable's value names a timer resource, searched in the instance first
     * and then in the module. If found, the bean receives the start time as a Date, plus the
     * multiplier and the period type; otherwise the bean keeps its constructed state.
     */
    public TimerSettingsConfig buildConfig(final TimerSettingsInput input, final Variable variable, final ModuleInstanceProject project, final Module module, final Locale locale) {
        assert (variable != null);

        final TimerSettingsConfig config = new TimerSettingsConfig(variable);
        copyBasicProperties(input, config, locale);

        TimerSettingsResource resource = null;
        if (project != null){
            resource = project.getObject().getTimerSettings(variable.getValue());
        }
        if (resource == null && module != null){
            resource = module.getTimerSettings(variable.getValue());
        }
        if (resource != null){
            config.getBean().setDate(new Date(resource.getStartTime()));
            config.getBean().setMultiplier(resource.getMultiplikator());
            config.getBean().setType(resource.getPeriod());
        }
        return config;
    }

    /**
     * Date/time: the stored value is read as epoch milliseconds, so "1000" becomes Date(1000).
     */
    public DateTimeConfig buildConfig(final DateTimeInput input, final Variable variable, final ModuleInstanceProject project, final Module module, final Locale locale){
        assert (variable != null);
        final DateTimeConfig config = new DateTimeConfig(variable);
        copyBasicProperties(input, config, locale);

        Long timestamp = null;
        // Any parse failure, including a null or empty value, yields 0, i.e. the epoch. Because
        // the catch always assigns a value, the null check below always passes and the bean date
        // is always set.
        try {
            timestamp = Long.parseLong(variable.getValue());
        } catch (final Exception e){
            timestamp = 0L;
        }
        if (timestamp != null) {
            config.getBean().setDate(new Date(timestamp.longValue()));
        }

        return config;
    }

    /**
     * File upload: only the name of the currently stored file is shown, taken from the file
     * resource found project-first. The file content is not loaded here.
     */
    public FileConfig buildConfig(final UploadFileInput input, final Variable variable, final ModuleInstanceProject project, final Module module, final Locale locale) {
        assert (variable != null);

        final FileConfig config = new FileConfig(variable);
        copyBasicProperties(input, config, locale);

        FileResource fileResource = null;
        if (project != null){
            fileResource = project.getObject().getFileResource(variable.getValue());
        }
        if (fileResource == null && module != null){
            fileResource = module.getFileResource(variable.getValue());
        }
        if (fileResource != null){
            config.setOldFileName(fileResource.getName());
        }
        
        return config;
    }

    /**
     * User picker: the account id is resolved to the person's name, with the same "---" plus raw
     * value fallback on any exception. True marks it as a user choice.
     */
    public AccountConfig buildConfig(final UserSelection input, final Variable variable, final ModuleInstanceProject project, final Module module, final Locale locale){
        assert (variable != null);

        final AccountConfig config = new AccountConfig(variable);
        copyBasicProperties(input, config, locale);

        try {
            final Person person = CATManager.getInstance().getPersonAndAccountHandler().getPersonByAccountid(Integer.valueOf(variable.getValue()));
            config.setAccountName(person.getName());
        } catch (final Exception e){
            config.setAccountName("---" + variable.getValue());
        }
        config.setValue(variable.getValue());
        config.setUserSelection(true);

        return config;
    }

    /**
     * Nutzt ein Modul und eine zu Erstellende Config um die genutzten RPC Entrypoints und
     * deren Beschreibungen nutzen zu können.
     *
     * @param module
     * @param ret
     */
    private void addRpcDescriptions(final Module module, final DefaultInstanceConfig ret) {
        // Clearing first keeps repeated calls on the same config from duplicating entries. Each
        // RPC entry point is kept only if its function reference resolves to a Function in the
        // module; unresolved entry points are silently dropped.
        ret.getRpcEntryPoints().clear();
        for (final RpcEntryPoint ep : module.getRpcEntryPoints()){
            final Function func = module.getFunction(ep.getFunctionReference());
            if (func != null){
                // The wrapper is an inner class instance created through ret, so it is bound to
                // this config object.
                final DefaultInstanceConfig.RpcEntryPointWrapper wrapper = ret.new RpcEntryPointWrapper(ep, func);
                ret.getRpcEntryPoints().add(wrapper);
            }
        }
    }

    /**
     * Kopiert die grundsätzlichen Eigenschaften, wie Name und Beschreibung, von der Basis auf die VariableConfiguration.
     *
     * @param source
     * @param target
     * @param locale
     */
    private void copyBasicProperties(final InputGUIDescriptor source, final VariableValueConfig target, final Locale locale) {
        // Only the description passes through escapeHTML; the label and help URL are stored
        // exactly as returned by the descriptor.
        target.setLabel(source.getResourcekeyValue(PropertyName.NAME, locale));
        target.setDefaultValue(source.getDefaultValue());
        target.setHelpUrl(source.getResourcekeyValue(PropertyName.URL, locale));
        target.setDescription(escapeHTML(source.getResourcekeyValue(PropertyName.DESCRIPTION, locale)));
    }

    private String escapeHTML(final String s) {
        // The output of StringUtil.zappHtmlTags is then HTML-escaped, so a remaining "&" becomes
        // "&amp;".
        String result = StringUtil.zappHtmlTags(s);
        // The order matters: escaping first would turn tag brackets into entities before
        // zappHtmlTags sees them, so the tags would survive as visible text.
        result = org.apache.commons.text.StringEscapeUtils.escapeHtml4(result);

        return result;
    }

     /**
     * Legt die Liste neu mit einem Eintrag pro Sprache an, falls die Anzahl nicht passt;
     * nur die Standard-Sprache erhält den Standard-Wert.
     *
     * @param defaultLocale Standard Sprache.
     */
    public static void handleResourceBundle(final List<KeyValue> list, final String deafultValue, final List<Locale> locales, final Locale defaultLocale) {
        // The list is rebuilt only when its size differs from the number of locales. A list of
        // matching size is kept as is, even if its languages differ. Each locale adds a KeyValue
        // keyed by its language code. Only a language equal, ignoring case, to the default
        // locale's language gets the default value; all others get null. Example: locales de and
        // en, default en, empty list gives [de→null, en→default].
        if (list.size() != locales.size()) {
            list.clear();
            for (final Locale locale : locales) {
                final KeyValue kv = new KeyValue(locale.getLanguage(), StringUtils.equalsIgnoreCase(locale.getLanguage(), defaultLocale.getLanguage()) ? deafultValue : null);
                list.add(kv);
            }
        }
    }
}
