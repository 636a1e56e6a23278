/*
 * Conversation form state for the language page: the module, the upload form, the default locale
 * and the list of locales the module offers. init binds a module and a locale list, syncs the
 * default locale with the module, and gives each tab and child object a bundle for every listed
 * locale. It also assigns their resource keys. extendLocaleList uses the bound module and so needs
 * init first, while setDefaultLanguage updates the module only when one is bound.
 */
package de.galvimex.starface.module.designer.language;

import de.galvimex.starface.Version;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.core.model.gui.ResourceKeyEntry;
import de.galvimex.starface.module.designer.resources.ResourceUploadForm;
import de.galvimex.starface.shared.forms.DispatchDataProviderForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageForm
extends DispatchDataProviderForm
{
	private static final long								serialVersionUID	= 1L;
	private transient Module								module;
	private final transient ResourceUploadForm				uploadForm			= new ResourceUploadForm();
	private Locale											defaultLocale		= Module.DEFAULT_LOCALE;
	/**
	 * Starts as a copy of the supported locales. init replaces it with the caller's list itself,
	 * so later changes are visible to the caller.
	 */
	private List<Locale>									localeList			= new ArrayList<>(Version.getSupportedLocales());

	public void init(final Module module, final List<Locale> localeList)
	{
		this.module = module;
		this.localeList = localeList;

		// Reassigned only when the module's default language differs, so a default that already
		// matches keeps its Locale object.
		if ( defaultLocale == null || !defaultLocale.getLanguage().equals(module.getDefaultLocale()) )
		{
			defaultLocale = Locale.of(module.getDefaultLocale());
		}

		for ( final InputGUITab tab : this.module.getGUITabs() )
		{
			final String guiKey = tab.getClass().getSimpleName().toLowerCase();

			// ensure that the tab has a resourcebundle for every locale in this module
			tab.updateResourceBundle(getLocaleList());

			for ( final ResourceKeyEntry resourceKeyEntry : tab.getResourceKeys() )
			{
				// For example, a tab of class FooTab with id 7 and property title gets the key
				// "footab.title{7}".
				resourceKeyEntry.setKey(guiKey + "." + resourceKeyEntry.getPropertyName().getName() + "{" + tab.getId() + "}");
			}

			for ( final InputGUIObject inputGUIObject : tab.getChildren() )
			{
				// ensures that the inputguiobject has a resourcebundle for every locale in this module
				inputGUIObject.updateResourceBundle(getLocaleList());

				for ( final ResourceKeyEntry inputGUIObjectRK : inputGUIObject.getResourceKeys() )
				{
					// Child keys add the child's lowercase class name, for example
					// "footab.button.label{12}" for a Button with id 12 on that tab.
					inputGUIObjectRK.setKey(guiKey + "." + inputGUIObject.getClass().getSimpleName().toLowerCase() + "."
							+ inputGUIObjectRK.getPropertyName().getName() + "{" + inputGUIObject.getId() + "}");
				}
			}
		}
	}

	public List<InputGUITab> getInputGUITabs()
	{
		return module.getGUITabs();
	}

	/**
	 * @return the defaultLocale
	 */
	public Locale getDefaultLocale()
	{
		return defaultLocale;
	}

	/**
	 * Takes a language code and builds the Locale from it with Locale.of.
	 */
	public void setDefaultLanguage(final String fallback)
	{
		defaultLocale = Locale.of(fallback);
		if ( module != null )
		{
			module.setDefaultLocale(defaultLocale.getLanguage());
		}
	}

	public String getDefaultLanguage()
	{
		return defaultLocale.getLanguage();
	}

	/**
	 * @return the localeList
	 */
	public List<Locale> getLocaleList()
	{
		return localeList;
	}

	/**
	 * @return the uploadForm
	 */
	public ResourceUploadForm getUploadForm()
	{
		return uploadForm;
	}

	/**
	 * Duplicates are ignored. A new locale also gets a resource bundle on every tab of the module.
	 */
	public void extendLocaleList(final Locale locale)
	{
		if ( !localeList.contains(locale) )
		{
			localeList.add(locale);

			for ( final InputGUITab tab : module.getGUITabs() )
			{
				tab.addResourceBundle(locale);
			}
		}
	}

	public List<ResourceKeyEntry> getModuleResourceKeys()
	{
		return module.getResourceKeys();
	}

	public void setModuleResourceKeys(final List<ResourceKeyEntry> resourceKeys)
	{
		module.setResourceKeys(resourceKeys);
	}
}
