/*
 * Backs the instance configuration page in the session. It holds the instance and module being
 * edited, the tab list and one Configurable row per input. init resets this state and builds the
 * tabs: settings (1) always, phone numbers (2) only for service configs, RPC (3) only when the
 * default config has RPC entry points, and the module's GUI tabs from id 4 upward. initSubForms
 * fills subForms for the active tab and creates rows on first use. Each new row goes into
 * configCache, with a clone in initCache, which Control compares to find changed rows and unsaved
 * changes.
 */
package de.galvimex.starface.module.manager.instanceConfig;

import de.galvimex.commons.util.StringUtil;
import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ModuleInstanceProject;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.core.model.gui.ResourceKeyEntry;
import de.galvimex.starface.module.manager.instanceConfig.config.Configurable;
import de.galvimex.starface.module.manager.instanceConfig.config.ConfigurableFactory;
import de.galvimex.starface.module.manager.instanceConfig.config.DefaultInstanceConfig;
import de.galvimex.starface.module.manager.instanceConfig.config.InstanceConfig;
import de.galvimex.starface.module.manager.instanceConfig.config.ServiceInstanceConfig;
import de.galvimex.starface.module.manager.instanceConfig.log.InstanceLogForm;
import de.galvimex.starface.module.ui.InputGUIHelper;
import de.galvimex.starface.shared.forms.DispatchDataProviderForm;
import de.galvimex.starface.viewhelpers.tabs.Tab;
import de.galvimex.starface.viewhelpers.tabs.TabList;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Formular for module instance configurations in the module manager.
 *
 */
public class InstanceConfigForm extends DispatchDataProviderForm
{
    private static final long   serialVersionUID = 1L;

    /**
     * Fixed tab ids. Module tabs start at 4, so a module tab's index in module.getGUITabs() is its
     * id minus 4.
     */
    private static final int    MODULE_MANAGER_INSTANCE_CONFIG_TAB_SETTINGS       = 1;
    private static final int    MODULE_MANAGER_INSTANCE_CONFIG_TAB_PHONENUMBERS   = 2;
    private static final int    MODULE_MANAGER_INSTANCE_CONFIG_TAB_RPC            = 3;
    private static final int    MODULE_MANAGER_INSTANCE_CONFIG_TAB_INDEX_START    = 4;
    private static final String MODULE_MANAGER_INSTANCE_CONFIG_TAB_GENERAL        = "de.galvimex.starface.module.manager.instanceConfig.tab.general";
    private static final String MODULE_MANAGER_INSTANCE_CONFIG_TAB_PHONENUMBERS_K = "de.galvimex.starface.module.manager.instanceConfig.tab.phoneNumbers";
    private static final String MODULE_MANAGER_INSTANCE_CONFIG_TAB_RPC_K          = "de.galvimex.starface.module.manager.instanceConfig.tab.rpc";
    private static final String MODULE_MANAGER_INSTANCE_CONFIG_PROPERTY_RPC       = "moduleManager.config.rpcInstance";

    private ModuleInstanceProject           project;
    private de.galvimex.starface.module.core.model.Module module;
    /**
     * The tab whose rows initSubForms built last; Control uses it to reopen that tab after an
     * apply or a failed validation.
     */
    private int                 lastTab          = MODULE_MANAGER_INSTANCE_CONFIG_TAB_SETTINGS;

    private final TabList tabList = new TabList("");

    private InstanceConfig basicConfig;
    private InstanceLogForm instanceLogForm;
    private final List<Configurable> subForms = new LinkedList<>(); // the module input descriptors of the actual tab
    /**
     * Keys are the descriptor's variable id, or a random UUID for basicConfig; each key put here
     * gets a clone under the same key in initCache at the same time.
     */
    private final Map<String, Configurable> configCache = new HashMap<>(); // cache of the currently created config rows for all inputs
    private final Map<String, Configurable> initCache = new HashMap<>(); // cache of the loaded config rows for all inputs

    private final ConfigurableFactory configFactory = new ConfigurableFactory();

    /**
     * Initializes the form and its tabs for the given instance and module.
     *
     * @param instance the module instance
     * @param module the module of the instance
     * @param locale the locale for the tab captions
     */
    public void init( ModuleInstanceProject instance, de.galvimex.starface.module.core.model.Module module, Locale locale )
    {
        // A module is required, while instance may be null.
        if ( module == null ) {
            throw new IllegalArgumentException( "At least a module must be set!" );
        }

        // The caches are emptied so rows of a previously edited instance are not reused; clearing
        // basicConfig makes initSubForms build it anew.
        configCache.clear();
        initCache.clear();

        // reset, so it is built again for the new instance
        this.basicConfig = null;

        this.module = module;
        project = instance;

        // The log settings of the instance, which a save writes back (the designer's preview has
        // no instance).
        if ( instance != null ) {
            // A fresh log form is built only when an instance is given; with null the previous log
            // form stays.
            instanceLogForm = new InstanceLogForm();
            instanceLogForm.init( instance.getObject().getId() );
        }

        tabList.getTabs().clear();

        // always set the first tab
        final Tab settingsTab = new Tab( MODULE_MANAGER_INSTANCE_CONFIG_TAB_SETTINGS );
        settingsTab.setCaptionKey( MODULE_MANAGER_INSTANCE_CONFIG_TAB_GENERAL );
        tabList.addTab( settingsTab );
        // The settings tab must be active here, so the initSubForms call below builds basicConfig
        // before the tab checks that follow.
        tabList.setActiveTabId( MODULE_MANAGER_INSTANCE_CONFIG_TAB_SETTINGS );

        // The sub-forms of the settings tab build basicConfig, which the numbers and RPC tabs
        // below depend on.
        initSubForms( locale );


        if ( basicConfig != null
             && basicConfig instanceof ServiceInstanceConfig ) {
            final Tab numbersTab = new Tab( MODULE_MANAGER_INSTANCE_CONFIG_TAB_PHONENUMBERS );
            numbersTab.setCaptionKey( MODULE_MANAGER_INSTANCE_CONFIG_TAB_PHONENUMBERS_K );
            tabList.addTab( numbersTab );
        }

        if ( basicConfig != null
             && basicConfig instanceof DefaultInstanceConfig
             && !( (DefaultInstanceConfig) basicConfig ).getRpcEntryPoints().isEmpty() ) {
            final Tab rpcTab = new Tab( MODULE_MANAGER_INSTANCE_CONFIG_TAB_RPC );
            rpcTab.setCaptionKey( MODULE_MANAGER_INSTANCE_CONFIG_TAB_RPC_K );
            tabList.addTab( rpcTab );
        }

        int tabIndex = MODULE_MANAGER_INSTANCE_CONFIG_TAB_INDEX_START;
        // Module tabs get consecutive ids from 4 whether or not tabs 2 and 3 exist; for example,
        // three GUI tabs become 4, 5 and 6.
        for ( InputGUITab tab : module.getGUITabs() ) {
            final Tab moduleTab = new Tab( tabIndex++ );
            moduleTab.setCaption( escapeHTML( tab.getResourcekeyValue( ResourceKeyEntry.PropertyName.NAME, locale ) ) );
            tabList.addTab( moduleTab );
        }
    }

    private String escapeHTML( String text )
    {
        // Text passes through StringUtil.zappHtmlTags and then escapeHtml4, so characters such as
        // < and & in the caption are shown as text rather than read as markup.
        String escapedText = StringUtil.zappHtmlTags( text );
        escapedText = StringEscapeUtils.escapeHtml4( escapedText );
        return escapedText;
    }

    /**
     * Create the subforms for the actual tab. This should be called when switching the tab via nextAction!
     *
     */
    protected void initSubForms( Locale locale )
    {
        // Only the list of shown rows is reset; the rows themselves stay in configCache, so values
        // entered on one tab survive switching to another.
        subForms.clear();

        if ( tabList.getActiveTabId() == MODULE_MANAGER_INSTANCE_CONFIG_TAB_SETTINGS ) {
            // basicConfig is built once per init. It has no variable id, so a random UUID serves
            // as its cache key.
            if ( basicConfig == null ) {
                final String random = UUID.randomUUID().toString();
                basicConfig = configFactory.buildConfig( module, project, locale );
                configCache.put( random, basicConfig );
                initCache.put( random, basicConfig.clone() );
                basicConfig.setTilesTemplate( "moduleManager.config.defaultInstance" );
                subForms.add( basicConfig );
            } else {
                basicConfig.setTilesTemplate( "moduleManager.config.defaultInstance" );
                subForms.add( basicConfig );
            }
        } else if ( tabList.getActiveTabId() == MODULE_MANAGER_INSTANCE_CONFIG_TAB_PHONENUMBERS ) {
            // The phone numbers and RPC tabs show the same basicConfig, each with its own
            // template.
            basicConfig.setTilesTemplate( "moduleManager.config.serviceInstance" );
            subForms.add( basicConfig );
        } else if ( tabList.getActiveTabId() == MODULE_MANAGER_INSTANCE_CONFIG_TAB_RPC ) {
            basicConfig.setTilesTemplate( MODULE_MANAGER_INSTANCE_CONFIG_PROPERTY_RPC );
            subForms.add( basicConfig );
        } else {
            // one of the module's own GUI tabs
            final InputGUITab selected = module.getGUITabs().get( tabList.getActiveTabId() - MODULE_MANAGER_INSTANCE_CONFIG_TAB_INDEX_START );
            for ( InputGUIObject desc : selected.getChildren() ) {
                // Disabled children and children that are not InputGUIDescriptor get no row.
                if ( !desc.getDisabled() ) {
                    if ( desc instanceof InputGUIDescriptor ) {
                        final InputGUIDescriptor descriptor = (InputGUIDescriptor) desc;
                        // A row already cached for this variable is reused, so its entered values
                        // are kept.
                        Configurable config = configCache.get( descriptor.getVariableId() );
                        if ( config == null ) {
                            config = configFactory.buildConfig( descriptor, project, module, locale );
                            configCache.put( descriptor.getVariableId(), config );
                            initCache.put( descriptor.getVariableId(), config.clone() );

                            config.setTilesTemplate( InputGUIHelper.getTilesTemplate( descriptor.getClass() ) );
                            subForms.add( config );
                        } else {
                            config.setTilesTemplate( InputGUIHelper.getTilesTemplate( descriptor.getClass() ) );
                            subForms.add( config );
                        }
                    }
                }
            }
        }

        // The posted fields of sub-form i are instanceConfigForm.subForms[i].*; problems are
        // reported under these names.
        for ( int i = 0; i < subForms.size(); i++ ) {
            // For example, the second row gets "instanceConfigForm.subForms[1]", the same position
            // that Control's rowIndex refers to.
            subForms.get( i ).setBeanName( "instanceConfigForm.subForms[" + i + "]" );
        }

        // Recorded on every call, so lastTab always names the tab whose rows are in subForms.
        lastTab = tabList.getActiveTabId();
    }

    protected ModuleInstanceProject getInstance()
    {
        return project;
    }

    protected int getLastTab()
    {
        return lastTab;
    }

    protected Map<String, Configurable> getConfigCache()
    {
        return configCache;
    }

    protected Map<String, Configurable> getInitialCache()
    {
        return initCache;
    }

    public List<Configurable> getSubForms()
    {
        return subForms;
    }

    public TabList getTabList()
    {
        return tabList;
    }

    public final InstanceConfig getBasicConfig() {
        return basicConfig;
    }
    
    public InstanceLogForm getInstanceLogForm()
    {
        return instanceLogForm;
    }

    public String getInfoId()
    {
        // Gives "page-id." plus the module id for info modules and an empty string for all other
        // modules.
        if ( ModuleRegistry.isInfoModule( module.getId() ) ) {
            return "page-id." + module.getId();
        }

        return "";
    }

    public String getBuiltInInfoId()
    {
        // Same pattern as getInfoId, but for built-in modules.
        if ( ModuleRegistry.isBuiltinModule( module.getId() ) ) {
            return "page-id." + module.getId();
        }

        return "";
    }

    public void setInstanceLogForm( InstanceLogForm instanceLogForm )
    {
        this.instanceLogForm = instanceLogForm;
    }
}
