/*
 * Handles the requests of the module instance configuration page: it loads or creates a module
 * instance into a session-held InstanceConfigForm, copies posted sub-form values onto the instance
 * and saves it through the module registry. execute runs on each request and does two things
 * before dispatching to the action named by nextAction: it transfers changed values, validating
 * them except when a list row is added or removed, and it rebuilds the sub-forms of the active
 * tab. saveAction and applyAction share handleAction, which writes the log settings, updates the
 * instance and, for service modules, stores the assigned phone numbers and publishes updates for
 * old and new numbers. The phone number actions move numbers between the service list and the
 * internal and external choice lists of the ServiceInstanceConfig.
 */
package de.galvimex.starface.module.manager.instanceConfig;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.events.StarfaceEventService;
import de.galvimex.starface.CATManager;
import de.galvimex.starface.helpers.CallHandlingUtils;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.ModuleInstanceProject;
import de.galvimex.starface.module.core.model.entryPoint.AGIServiceEntryPoint;
import de.galvimex.starface.module.manager.AbstractModuleManagerControl;
import de.galvimex.starface.module.manager.instanceConfig.config.Configurable;
import de.galvimex.starface.module.manager.instanceConfig.config.ConfigurationProblem;
import de.galvimex.starface.module.manager.instanceConfig.config.MultiKeyValueConfig;
import de.galvimex.starface.module.manager.instanceConfig.config.MultiValueConfig;
import de.galvimex.starface.module.manager.instanceConfig.config.ServiceInstanceConfig;
import de.galvimex.starface.module.manager.instanceConfig.log.InstanceLogForm;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.databean.core.InstanceNumberBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.galvimex.starface.persistence.databean.core.ServiceEntryPoint;
import de.galvimex.starface.tags.KeyValue;
import de.galvimex.starface.util.comparator.PhoneNumberComparator;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.Out;
import de.galvimex.struts2.interceptors.ScopeType;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionMessage;

/**
 * Control class and struts2 action class for module instance configuration.
 *
 */
public class Control extends AbstractModuleManagerControl
{
    private static final Logger log = LogManager.getLogger( Control.class );

    /**
     * Forward names and message keys returned to or saved by the actions below; the error key is
     * used both for failed creation and for failed updates.
     */
    public static final String INSTANCE_MANAGER_LIST = "instanceManager.list";
    public static final String MODULE_MANAGER_INSTANCE_LIST = "moduleManager.instanceList";
    public static final String MODULE_MANAGER_INSTANCE_CONFIG_PROPERTY = "moduleManager.instanceConfig";
    public static final String MODULE_MANAGER_INSTANCE_LIST_ERROR_CREATE = "module.manager.instanceList.error.create";

    private InstanceConfigForm instanceConfigForm;
    private String             instanceId;
    /**
     * Position in the service number list that removePhoneNumber and editPhoneNumber act on.
     */
    private int                numberIndex;
    /**
     * Phone number id that editPhoneNumber looks up; addPhoneNumber overwrites it with each id it
     * parses.
     */
    private int                telephonenumberId;
    /**
     * Comma-separated phone number ids posted to addPhoneNumber, for example "12,15".
     */
    private String             numbers;
    /**
     * Index into the form's current subForms; it matches the i in the bean name
     * "instanceConfigForm.subForms[i]".
     */
    private int                rowIndex;
    /**
     * Index of the element inside the chosen sub-form's list that removeListEntry drops.
     */
    private int                choiceIndex;

    public final void setNumbers( String numbers )
    {
        this.numbers = numbers;
    }

    /**
     * Runs before the named action: values must be on the instance and the sub-forms rebuilt
     * before callAction, because the list and phone number actions work on those sub-forms.
     */
    @Override
    public String execute()
    {

        if ( instanceConfigForm != null ) {
            // With false, transferValues still writes changed values but never stops on problems
            // and saves no errors, so a row can be added or removed while other fields are still
            // invalid.
            boolean removeListEntryAction = StringUtils.equalsAnyIgnoreCase( nextAction, "removeListEntry", "addListEntry" );
            if ( !transferValues( !removeListEntryAction ) ) {
                return "error";
            }

            // Rebuilds subForms for whichever tab is active now and records it as lastTab, also
            // renumbering the bean names.
            instanceConfigForm.initSubForms( getLocale() );
        }

        // The result of the action named in nextAction becomes the forward; a blank nextAction
        // falls through to "success".
        if ( StringUtils.isNotBlank( getNextAction() ) ) {
            return callAction( getNextAction() );
        }

        log.info( "Next: {}", getNextAction() );

        return "success";
    }

    /**
     * Initializes a {@link InstanceConfigForm} for an existing {@link ModuleInstance}.
     * This action retrieves the {@link InstanceConfigForm} and returns the defined forward to display the configuration pre-filled with the values
     * from the instance.
     *
     * @return value of the forward of the action
     */
    public String initAction()
    {
        // A blank instanceId skips loading and returns to the instance list with error init3.
        if ( StringUtils.isNotBlank( instanceId ) ) {

            // get the instance
            final ModuleInstanceProject instance = moduleRegistry.getInstance4Edit( instanceId );

            if ( instance == null ) {
                saveError( "moduleManager.instanceConfig", new ActionMessage( "module.manager.instanceConfig.error.init1" ) );
                return "instanceManager.list";
            }

            // get the underlying module
            final de.galvimex.starface.module.core.model.Module module = moduleRegistry.getModule( instance.getObject().getModuleId() );

            if ( module == null ) {
                saveError( "moduleManager.instanceConfig", new ActionMessage( "module.manager.instanceConfig.error.init2" ) );
                return "instanceManager.list";
            }

            // init clears both caches, rebuilds the tab list with the settings tab active and
            // builds the settings sub-form.
            instanceConfigForm.init( instance, module, getLocale() );
            // A request value of "phoneNumbers" selects tab id 2, the phone numbers tab of
            // InstanceConfigForm, with the template initSubForms uses for that tab.
            if ( StringUtils.equals( "phoneNumbers", getRequestValue() ) ) {
                instanceConfigForm.getTabList().setActiveTabId( 2 );
                instanceConfigForm.getBasicConfig().setTilesTemplate( "moduleManager.config.serviceInstance" );
            }

            return "success";
        }

        saveError( "moduleManager.instanceConfig", new ActionMessage( "module.manager.instanceConfig.error.init3" ) );

        return "instanceManager.list";
    }

    /**
     * Creates a new {@link ModuleInstance}.
     *
     * @return value of the forward of the displayed instance configuration or the module list on error
     */
    public String newInstanceAction()
    {
        // On entry instanceId holds the id of the module to instantiate; after creation it is
        // replaced with the new instance's id.
        if ( StringUtils.isNotBlank( instanceId ) ) {
            try {
                final de.galvimex.starface.module.core.model.Module module = moduleRegistry.getModule( instanceId );
                ModuleInstanceProject instance = moduleRegistry.createModuleInstance( instanceId );
                instanceId = instance.getObject().getId();
                instanceConfigForm.init( instance, module, getLocale() );
                // A new instance starts with an empty name in the form.
                instanceConfigForm.getBasicConfig().setName( "" );
                return "success";
            } catch ( Exception e ) {
                saveError( MODULE_MANAGER_INSTANCE_LIST, new ActionMessage( MODULE_MANAGER_INSTANCE_LIST_ERROR_CREATE ) );
                // The stack trace is logged only when debug logging is on; otherwise only the
                // message is logged.
                if ( log.isDebugEnabled() ) {
                    log.error( "Creating a instance failed!", e );
                } else {
                    log.error( "Creating a instance failed: {}", e.getMessage() );
                }
                return INSTANCE_MANAGER_LIST;
            }
        } else {
            saveError( MODULE_MANAGER_INSTANCE_LIST, new ActionMessage( MODULE_MANAGER_INSTANCE_LIST_ERROR_CREATE ) );
            log.warn( "No module found to create new Instance" );
            return INSTANCE_MANAGER_LIST;
        }
    }

    /**
     * Closes the configuration form after saving the {@link ModuleInstance}.
     *
     * @return value of the forward to the configuration of the instance or to the module manager overview (if save failed)
     */
    public String saveAction()
    {
        // The supplier runs only after a successful save, so the forward to the instance list is
        // computed only then; failures return "error".
        return handleAction( () -> dispatch( INSTANCE_MANAGER_LIST ), false );
    }

    /**
     * Keeps the configuration form open after saving the {@link ModuleInstance}.
     *
     * @return value of the forward to the configuration of the instance or to the module manager overview (if save failed)
     */
    public String applyAction()
    {
        // The true flag makes handleAction reload the saved instance into the form and reopen the
        // tab the user was on.
        return handleAction( () -> "success", true );
    }

    /**
     * Handles the save action of the module manager.
     * Handles the case where the instance config is not null.
     *
     * @param messageSupplier the message supplier
     * @param applyActionFlag if the action is an apply action
     */
    private String handleAction( Supplier<String> messageSupplier, boolean applyActionFlag )
    {
        // Without a session form there is nothing to save, so the result is "error".
        if ( instanceConfigForm != null ) {
            final ModuleInstanceProject moduleInstance = instanceConfigForm.getInstance();

            // Validation errors have already been saved by transferValues at this point.
            if ( !transferValues( true ) ) {
                return "error";
            }
            try {
                // Runs before updateModuleInstance, so a service module whose entry point lacks a
                // function reference is rejected before anything is written.
                checkThatServicesOfModuleHaveTargetFunction( moduleInstance );

                final InstanceLogForm logForm = instanceConfigForm.getInstanceLogForm();
                // The log settings are copied onto the instance first, so the single update stores
                // them together with the configuration values.
                moduleInstance.getObject().setLogLevel( logForm.getLogLevel() );
                moduleInstance.getObject().setLogLinesToShow( logForm.getLogSize() );
                moduleRegistry.updateModuleInstance( moduleInstance );
                // Numbers are saved after the instance update; if saving them throws, the catch
                // below returns "error" although the instance is already updated.
                if ( instanceConfigForm.getBasicConfig() instanceof ServiceInstanceConfig ) {
                    savePhoneNumbers( (ServiceInstanceConfig) instanceConfigForm.getBasicConfig(), moduleInstance.getObject() );
                }
            } catch ( Exception e ) {
                log.error( "Updating instance failed: ", e );
                saveError( MODULE_MANAGER_INSTANCE_LIST, new ActionMessage( MODULE_MANAGER_INSTANCE_LIST_ERROR_CREATE ) );
                return "error";
            }

            // Reloads the stored instance and its module so a reopened form shows the state as
            // saved, not the posted values.
            final ModuleInstanceProject instance = moduleRegistry.getInstance4Edit( moduleInstance.getObject().getId() );

            if ( instance == null ) {
                return "error";
            }

            // get the underlying module
            final de.galvimex.starface.module.core.model.Module module = moduleRegistry.getModule( instance.getObject().getModuleId() );

            if ( module == null ) {
                return "error";
            }

            // init resets the active tab to the settings tab, so the last tab is read first and
            // restored afterwards. For example, from module tab 5, init selects 1, then 5 is set
            // again and initSubForms builds tab 5's rows.
            if ( applyActionFlag ) {
                int i = instanceConfigForm.getLastTab();

                instanceConfigForm.init( instance, module, getLocale() );
                instanceConfigForm.getTabList().setActiveTabId( i );

                instanceConfigForm.initSubForms( getLocale() );
            }

            return messageSupplier.get();
        } else {
            return "error";
        }
    }


    /**
     * For service configs, each instance-scope AGI service entry point must reference a function;
     * one without it throws UnsupportedOperationException, which handleAction turns into "error".
     * Other configs are not checked.
     */
    private void checkThatServicesOfModuleHaveTargetFunction( ModuleInstanceProject moduleInstance )
    {
        if ( instanceConfigForm.getBasicConfig() instanceof ServiceInstanceConfig ) {
            final de.galvimex.starface.module.core.model.Module module = moduleRegistry.getModule( moduleInstance.getObject().getModuleId() );
            final List<AGIServiceEntryPoint> services = module.getAgiServiceEntryPoints( EnumSet.of( AGIServiceEntryPoint.ConfigScope.INSTANCE ) );
            for ( AGIServiceEntryPoint service : services ) {
                if ( service.getFunctionReference() == null ) {
                    throw new UnsupportedOperationException( "Cannot create module configuration!" );
                }
            }
        }
    }

    /**
     * Sorts the internal and external choice lists with the national-prefix comparator before the
     * selection closes; the forward is the same whether or not the config is a service config.
     */
    public String displayPhoneNumbers()
    {
        final ServiceInstanceConfig config;
        if ( instanceConfigForm.getBasicConfig() instanceof ServiceInstanceConfig ) {
            config = (ServiceInstanceConfig) instanceConfigForm.getBasicConfig();

            final PhoneNumberComparator compi = PhoneNumberComparator.WITH_NATIONALPREFIX;
            config.getInNumbers().sort( compi );
            config.getExNumbers().sort( compi );
        }
        return "instanceManager.closeNumberSelect";
    }

    /**
     * Appends an empty value, or an empty key/value pair, to the list sub-form at rowIndex. An
     * out-of-range rowIndex changes nothing, but the sub-forms are still rebuilt.
     */
    public String addListEntry()
    {
        if ( instanceConfigForm != null ) {
            if ( instanceConfigForm.getSubForms().size() > rowIndex && rowIndex >= 0 ) {
                final de.galvimex.starface.module.manager.instanceConfig.config.Configurable form = instanceConfigForm.getSubForms().get( rowIndex );

                if ( form instanceof MultiValueConfig ) {
                    ( (MultiValueConfig) form ).getElements().add( "" );
                }

                if ( form instanceof MultiKeyValueConfig ) {
                    ( (MultiKeyValueConfig) form ).getElements().add( new KeyValue( "", "" ) );
                }
            }

            instanceConfigForm.initSubForms( getLocale() );
        }

        return "success";
    }

    /**
     * Drops element choiceIndex from the list sub-form at rowIndex when that index exists in its
     * list; otherwise the list stays as it is.
     */
    public String removeListEntry()
    {
        if ( instanceConfigForm != null ) {
            if ( instanceConfigForm.getSubForms().size() > rowIndex ) {
                final de.galvimex.starface.module.manager.instanceConfig.config.Configurable form = instanceConfigForm.getSubForms().get( rowIndex );

                if ( form instanceof MultiValueConfig
                     && ( (MultiValueConfig) form ).getElements().size() > choiceIndex ) {
                    ( (MultiValueConfig) form ).getElements().remove( choiceIndex );
                }

                if ( form instanceof MultiKeyValueConfig
                     && ( (MultiKeyValueConfig) form ).getElements().size() > choiceIndex ) {
                    ( (MultiKeyValueConfig) form ).getElements().remove( choiceIndex );
                }
            }

            instanceConfigForm.initSubForms( getLocale() );
        }

        return "success";
    }

    /**
     * Adds every numeric id in numbers to the service numbers and takes each one out of its type's
     * choice list so it cannot be offered again. For example, "12,x,15" adds 12 and 15 and skips
     * "x" through the NumberFormatException catch. A blank value or a non-service config returns
     * "error".
     */
    public String addPhoneNumber()
    {
        PhoneNumberBeanLite pb;
        final ServiceInstanceConfig config;
        if ( instanceConfigForm.getBasicConfig() instanceof ServiceInstanceConfig
             && StringUtils.isNotBlank( numbers ) ) {

            config = (ServiceInstanceConfig) instanceConfigForm.getBasicConfig();
            final String[] numbers = this.numbers.split( "," );
            for ( String n : numbers ) {
                try {
                    // telephonenumberId is overwritten on each pass, so after the loop it holds
                    // the last parsed id.
                    telephonenumberId = Integer.parseInt( n );
                    pb = CATManager.getInstance().getWireSettingsHandler().getPhoneNumberForId( telephonenumberId );

                    final InstanceNumberBean bean = new InstanceNumberBean();
                    bean.setId( pb.getId() );
                    bean.setExitCode( pb.getExitCode() );
                    bean.setLocalPrefix( pb.getLocalPrefix() );
                    bean.setNationalPrefix( pb.getNationalPrefix() );
                    bean.setName( pb.getName() );
                    bean.setType( pb.getType() );
                    bean.setPhoneNumber( pb.getPhoneNumber() );
                    // The new entry is bound to the instance being edited; entry point and service
                    // ids are set later, in savePhoneNumbers.
                    bean.setInstanceId( instanceConfigForm.getInstance().getObject().getId() );

                    config.getServiceNumbers().add( bean );
                    if ( bean.getType() != null
                         && bean.getType() == CATConnectorPGSQL.TelephoneNumberType.INTERNAL ) {
                        // Matching is by id, so every choice entry with that id leaves the
                        // internal list.
                        config.getInNumbers().removeIf( number -> number.getId() == bean.getId() );
                    }
                    if ( bean.getType() != null
                         && bean.getType() == CATConnectorPGSQL.TelephoneNumberType.EXTERNAL ) {
                        config.getExNumbers().removeIf( number -> number.getId() == bean.getId() );
                    }
                } catch ( NumberFormatException e ) {
                    // non-numeric ids are skipped
                }
            }
            // The comparator is chosen from the list's own contents before sorting.
            config.getServiceNumbers().sort( PhoneNumberComparator.getComparator( config.getServiceNumbers() ) );

            instanceConfigForm.initSubForms( getLocale() );

            return "success";
        }

        return "error";
    }

    /**
     * Takes the entry at numberIndex out of the service numbers and returns it to the internal or
     * external choice list that matches its type; an entry with no type is only removed.
     */
    public String removePhoneNumber()
    {
        if ( instanceConfigForm.getBasicConfig() instanceof ServiceInstanceConfig ) {
            final ServiceInstanceConfig config = (ServiceInstanceConfig) instanceConfigForm.getBasicConfig();
            final InstanceNumberBean bean = config.getServiceNumbers().remove( numberIndex );
            if ( CATConnectorPGSQL.TelephoneNumberType.INTERNAL == bean.getType() ) {
                config.getInNumbers().add( bean );
            }
            if ( bean.getType() != null
                 && bean.getType() == CATConnectorPGSQL.TelephoneNumberType.EXTERNAL ) {
                config.getExNumbers().add( bean );
            }

            instanceConfigForm.initSubForms( getLocale() );
            return "success";
        }

        return "error";
    }

    /**
     * Replaces the id and number of the entry at numberIndex with those of the phone number
     * telephonenumberId; its other fields, such as type, stay as they were.
     */
    public String editPhoneNumber()
    {
        if ( instanceConfigForm.getBasicConfig() instanceof ServiceInstanceConfig ) {
            final PhoneNumberBeanLite pb = CATManager.getInstance().getWireSettingsHandler().getPhoneNumberForId( telephonenumberId );

            final ServiceInstanceConfig config = (ServiceInstanceConfig) instanceConfigForm.getBasicConfig();
            final InstanceNumberBean bean = config.getServiceNumbers().get( numberIndex );
            bean.setId( pb.getId() );
            bean.setPhoneNumber( pb.getPhoneNumber() );
            return "instanceManager.closeNumberSelect";
        }

        return "error";
    }

    /**
     * Binds all service numbers to the first service entry point found for the instance, stores
     * them, and then publishes an update for each old and each new number id, so released and
     * newly assigned numbers are both refreshed. No services gives UnsupportedOperationException
     * and a non-service form gives IllegalStateException; handleAction catches both.
     */
    private void savePhoneNumbers( ServiceInstanceConfig config, ModuleInstance instance )
    {
        config.getModule();
        if ( instanceConfigForm.getBasicConfig() instanceof ServiceInstanceConfig ) {

            final List<AGIServiceEntryPoint> ep = config.getModule().getAgiServiceEntryPoints( EnumSet.of( AGIServiceEntryPoint.ConfigScope.INSTANCE ) );
            final List<ServiceEntryPoint> services = CATManager.getInstance().getCatConnectorPGSQL().retrieveServices( instance.getId(), ep );
            if ( !services.isEmpty() ) {
                final ServiceEntryPoint entryPoint = services.getFirst();

                for ( InstanceNumberBean bean : config.getServiceNumbers() ) {
                    bean.setEntrypointId( entryPoint.getEntryPointId() );
                    bean.setServiceid( entryPoint.getId() );
                }

                // get the old numbers
                final List<InstanceNumberBean> oldNumberBeans = CATManager.getInstance().getCatConnectorPGSQL().getInstanceAGIServices( instance.getId() );

                // update the new / changed numbers
                CATManager.getInstance().getCatConnectorPGSQL().saveInstanceAGIServices( config.getServiceNumbers(), entryPoint.getId() );


                // publish phone number updates for the old and the new numbers

                // for old
                if ( oldNumberBeans != null && !oldNumberBeans.isEmpty() ) {
                    final StarfaceEventService eventService = StarfaceComponentProvider.getInstance().fetch( StarfaceEventService.class );
                    for ( InstanceNumberBean instanceNumberBean : oldNumberBeans ) {
                        if ( instanceNumberBean != null ) {
                            CallHandlingUtils.updatePhoneNumber( eventService, instanceNumberBean.getId() );
                        }
                    }
                }

                // for new
                final List<InstanceNumberBean> newNumberBeans = config.getServiceNumbers();
                if ( newNumberBeans != null && !newNumberBeans.isEmpty() ) {
                    final StarfaceEventService eventService = StarfaceComponentProvider.getInstance().fetch( StarfaceEventService.class );
                    for ( InstanceNumberBean instanceNumberBean : newNumberBeans ) {
                        if ( instanceNumberBean != null ) {
                            CallHandlingUtils.updatePhoneNumber( eventService, instanceNumberBean.getId() );
                        }
                    }
                }


            } else {
                throw new UnsupportedOperationException( "Cannot save PhoneNumber" );
            }
        } else {
            throw new IllegalStateException( "This module type does not support numbers" );
        }
    }

    /**
     * Checks {@link #instanceConfigForm} for unsaved changes.
     * This action retrieves the {@link InstanceConfigForm} and returns the defined forward that handles the result:
     * "unsaved" if there are unsaved changes, otherwise "redirect".
     *
     * @return value of the forward of the action
     */
    public String checkUnsaved()
    {
        // Each current row is compared with the snapshot stored under the same key; the first
        // difference gives "unsaved". initSubForms fills both caches together, so every current
        // key has a snapshot.
        for ( Map.Entry<String, Configurable> cacheEntry : instanceConfigForm.getConfigCache().entrySet() ) {
            final Configurable config = instanceConfigForm.getInitialCache().get( cacheEntry.getKey() );
            if ( !config.equals( cacheEntry.getValue() ) ) {
                return "unsaved";
            }
        }
        return "redirect";
    }

    /**
     * Transfer the form values to the {@link ModuleInstance}.
     * Optionally validates new values.
     *
     * @param doValidate true if values should be validated
     * @return true if all values are correctly transferred or validation is false
     */
    private boolean transferValues( boolean doValidate )
    {
        // Only rows that differ from their snapshot are written to the instance through setValues;
        // unchanged rows are skipped.
        final ModuleInstance instance = instanceConfigForm.getInstance().getObject();

        for ( Map.Entry<String, Configurable> cacheEntry : instanceConfigForm.getConfigCache().entrySet() ) {
            final Configurable config = instanceConfigForm.getInitialCache().get( cacheEntry.getKey() );
            if ( !config.equals( cacheEntry.getValue() ) ) {
                final List<ConfigurationProblem> problems = cacheEntry.getValue().setValues( instance, moduleRegistry );
                // The method stops at the first changed row with problems. Values from rows
                // processed earlier are already on the instance, and the order follows the HashMap
                // iteration. Without validation, problems are ignored and the result is always
                // true.
                if ( !problems.isEmpty() && doValidate ) {
                    // Re-selects the tab whose rows were shown, so the errors appear next to their
                    // fields.
                    instanceConfigForm.getTabList().setActiveTabId( instanceConfigForm.getLastTab() );
                    for ( ConfigurationProblem problem : problems ) {
                        saveError( problem.getPropertyName(),
                                   new ActionMessage( problem.getErrorMessage(),
                                                      problem.getMoreMessage() ) );
                    }

                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Gets the {@link InstanceConfigForm} set in the {@link #setInstanceConfigForm(InstanceConfigForm)} method.
     *
     * @return set {@link InstanceConfigForm}
     */
    @Out(scope = ScopeType.SESSION )
    public InstanceConfigForm getInstanceConfigForm()
    {
        return instanceConfigForm;
    }

    /**
     * Sets the current {@link InstanceConfigForm}. The form is used to save the config.
     * If the form was not already initialized, it will be created and stored.
     *
     * @param form the {@link InstanceConfigForm}
     */
    @In(scope = ScopeType.SESSION, create = true )
    public void setInstanceConfigForm( InstanceConfigForm form )
    {
        this.instanceConfigForm = form;
    }

    public void setInstanceId( String instanceId )
    {
        this.instanceId = instanceId;
    }

    public String getInstanceId()
    {
        return instanceId;
    }

    public void setTelephonenumberId( int telephonenumberId )
    {
        this.telephonenumberId = telephonenumberId;
    }

    public int getNumberIndex()
    {
        return numberIndex;
    }

    public void setNumberIndex( int numberIndex )
    {
        this.numberIndex = numberIndex;
    }

    public int getTelephonenumberId()
    {
        return telephonenumberId;
    }

    public void setRowIndex( int rowIndex )
    {
        this.rowIndex = rowIndex;
    }

    public void setChoiceIndex( int choiceIndex )
    {
        this.choiceIndex = choiceIndex;
    }
}
