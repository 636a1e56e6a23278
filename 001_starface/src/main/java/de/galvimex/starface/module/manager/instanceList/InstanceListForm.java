/*
 * Builds the data for the paged table of module instances. initList loads all installed instances,
 * or only those of the chosen module, and wraps each in an InstanceWrapper with its warnings and
 * localized module name. It then drops wrappers that do not match the search term, sorts the rest
 * by the table's current column and hands them to the paged list. The form also holds the module
 * dropdown, sorted by name ignoring case, and the tabs linking this page with the module library.
 */
package de.galvimex.starface.module.manager.instanceList;

import de.galvimex.commons.comparator.IgnoreCaseStringComparator;
import de.galvimex.commons.comparator.PropertyComparator;
import de.galvimex.starface.config.ListActionForm;
import de.galvimex.starface.helpers.StringParameter;
import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.KeyValuePair;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.errors.BasicError;
import de.galvimex.starface.viewhelpers.tabs.Tab;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InstanceListForm extends ListActionForm<InstanceWrapper> {

	private static final long serialVersionUID = 1477653941349687229L;
	private static final Logger log = LogManager.getLogger( InstanceListForm.class );


	/**
	 * A method, not a field, so a form restored from a serialised session still has it.
	 */
	private int compareState(InstanceWrapper o1, InstanceWrapper o2) {
		// Ascending puts the higher warning level first. With o1 at level 2 and o2 at level 0, the
		// result is 0-2=-2, so o1 sorts before o2; descending reverses this.
		if (getTableOrder().isAscending()) {
			return BasicError.getWarningLevel( o2.getWarnings() ) - BasicError.getWarningLevel( o1.getWarnings() );
		}
		return BasicError.getWarningLevel( o1.getWarnings() ) - BasicError.getWarningLevel( o2.getWarnings() );
	}

	private String moduleId = "";
	private String moduleName = "";
	private List<KeyValuePair<String>> installedModules;

	public InstanceListForm() {
		// The table is sorted by instance name until a request picks another column.
		getTableOrder().setColumn( "instanceName" );
		
		List<Tab> tabList = getTabList();
		
		Tab id = new Tab( 1 );
		id.setName( "instance" );
		id.setUrl( "/admin/module/manager/instanceList.control.action");
		id.setCaptionKey( "de.galvimex.starface.module.tab.moduleConfiguration" );
		tabList.add( id );
		
		Tab ml = new Tab( 2 );
		ml.setName( "module" );
		ml.setUrl( "/admin/module/manager/moduleList.control.action" );
		ml.setCaptionKey( "de.galvimex.starface.module.tab.moduleLibrary" );
		tabList.add( ml );
		
		setActiveTabId( 1 );
	}

	void initList( ModuleRegistry moduleRegistry, Locale l ) {
		log.trace( "Initializing list of instances" );
		installedModules = moduleRegistry.getModuleIdsNames( false, false, l );
		// The module dropdown is sorted by its value, the name, with strings compared ignoring
		// case.
		PropertyComparator<KeyValuePair<String>> sorting = new PropertyComparator<>( "value", true );
		sorting.addCustomComparator( String.class, new IgnoreCaseStringComparator() );
		installedModules.sort( sorting );

		List<? extends ModuleInstance> instances;
		// A module id the registry does not know is treated like no filter: both id and name are
		// cleared and all installed instances are listed.
		if (StringUtils.isNotBlank( moduleId )) {
			de.galvimex.starface.module.core.model.Module module = moduleRegistry.getModule( moduleId );
			if (module == null) {
				moduleName = "";
				moduleId = "";
				instances = moduleRegistry.getInstalledInstances();
			} else {
				moduleName = module.getLocalizedName( l );
				moduleId = module.getId();
				instances = moduleRegistry.getInstances4Module( module.getId() );
			}
		} else {
			moduleName = "";
			moduleId = "";
			instances = moduleRegistry.getInstalledInstances();
		}
		final List<InstanceWrapper> wrappers = new ArrayList<>();
		for (final ModuleInstance instance : instances) {
			InstanceWrapper wrapper = getPreparedWrapper( instance, moduleRegistry );
			setLocalizedModuleNameForWrapper( wrapper, moduleRegistry, l );
			wrappers.add( wrapper );
		}
		prepareVisibleInstances( wrappers );
	}

	private InstanceWrapper getPreparedWrapper (ModuleInstance instance, ModuleRegistry moduleRegistry) {
		InstanceWrapper wrapper = new InstanceWrapper( instance,
				instance.getModuleReference().getTargetName(),
				instance.getModuleReference().getTargetId() );
		// Warnings are replaced by the module's deep errors unless the wrapper is erroneous and
		// has no warnings yet.
		if (!wrapper.isErroneous() || !wrapper.getWarnings().isEmpty()){
			wrapper.setWarnings( moduleRegistry.getModule( wrapper.getModuleId() ).getErrorsDeep() );
		}
		return wrapper;
	}

	private void setLocalizedModuleNameForWrapper (InstanceWrapper wrapper, ModuleRegistry moduleRegistry, Locale locale) {
		String name = moduleRegistry.getLocalizedNameByModuleId( wrapper.getModuleId(), locale );
		// A blank localized name leaves the target name taken from the module reference.
		if (StringUtils.isNotBlank( name ))
		{
			wrapper.setModuleName( name );
		}
	}

	private void prepareVisibleInstances( List<InstanceWrapper> instances ) {
		// Filtering comes before sorting, so only matching rows are sorted, and the pager receives
		// the whole filtered list.
		prepareVisibleInstancesFromSearch( instances );
		sortInstances( instances );
		getPagedList().useAllRows( instances );
	}

	private void sortInstances( List<InstanceWrapper> instances ) {
		String column = getTableOrder().getColumn();
		boolean asc = getTableOrder().isAscending();
		Comparator<InstanceWrapper> comp;
		// The state column ignores case and sorts by warning level. toggle must match exactly and
		// sorts by the disabled flag. Any other column is used as a wrapper property name, with
		// strings compared ignoring case.
		if(StringUtils.equalsIgnoreCase( "state", column )) {
			comp = this::compareState;
		} else if(StringUtils.equals( "toggle", column )) {
			comp = new PropertyComparator<>("disabled", asc);
		} else {
			comp = new PropertyComparator<>(column, asc);
			((PropertyComparator<?>) comp).addCustomComparator(String.class, new IgnoreCaseStringComparator());
		}
		instances.sort( comp );
	}

	private void prepareVisibleInstancesFromSearch( List<InstanceWrapper> instances ) {
		// A null or empty list or a blank term leaves the list unchanged. Otherwise a wrapper is
		// removed when StringParameter.containsIgnoreCase finds no match for the term in its
		// instance name or module name.
		if (instances != null && !instances.isEmpty() && !StringUtils.isBlank( getSearchTerm() )) {
			Predicate<InstanceWrapper> toRemove = instanceWrapper -> !StringParameter.containsIgnoreCase(getSearchTerm(), new String[]{instanceWrapper.getInstanceName(), instanceWrapper.getModuleName()});
			instances.removeIf( toRemove );
		}
	}

	@Override
	public String getAccessEntryProperty() {
		// Control looks entries up by instance id through getEntry, which matches this entry
		// property.
		return "instanceId";
	}

	public String getModuleName() { return moduleName; }

	public List<KeyValuePair<String>> getInstalledModules() { return installedModules; }

	public String getModuleId() { return moduleId; }

	public void setModuleId( String moduleId ) { this.moduleId = moduleId; }

}
