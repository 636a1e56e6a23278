/*
 * Language page action. execute dispatches to the language view, and importFile reads uploaded
 * resource bundles into the module's resource keys. A .zip upload is read entry by entry, and each
 * .properties file whose name carries a two-letter language becomes a bundle. Languages missing
 * from the archive are removed from every tab and new ones are added; a single file is handled the
 * same way, without removals. The locale list is then rebuilt and the bundle values are merged
 * into every tab and child object.
 */
package de.galvimex.starface.module.designer.language;

import de.galvimex.commons.util.StringUtil;
import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.core.model.gui.ResourceKeyEntry;
import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.starface.module.designer.gui.tab.languages.LanguagesForm;
import de.galvimex.starface.module.designer.resources.ResourceUploadForm;
import de.galvimex.starface.tags.KeyValue;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionMessage;

public class Control
extends ModuleDesignerBijectionBase
{
	protected LanguageForm					languageForm;
	private LanguagesForm					languagesForm;
	private ResourceUploadForm				uploadForm;

	private static Logger					log				= LogManager.getLogger(Control.class);
	/**
	 * Matches an underscore followed by word characters, and \w includes the underscore itself.
	 * "ModuleResources_de.properties" yields "_de", while "ModuleResources_de_DE.properties"
	 * yields "_de_DE".
	 */
	private static Pattern					LOCALE_PATTERN	= Pattern.compile("(_\\w+)");

	@Override
	public String execute()
	{
		return dispatch("moduleDesigner.language");
	}

	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.languageForm", nested = true)
	public void setLanguageForm(final LanguageForm languageForm)
	{
		this.languageForm = languageForm;
		// uploadForm is taken from the language form, so it is only set once setLanguageForm has
		// run.
		this.uploadForm = languageForm.getUploadForm();
	}

	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.gui.tab.languagesForm", nested = true)
	public final void setLanguagesForm(final LanguagesForm languagesForm)
	{
		this.languagesForm = languagesForm;
	}

	/**
	 * Imports Resourcebundle files
	 */
	public String importFile()
	{
		final File resourceFile = uploadForm.getUploadFile();
		final String fileName = uploadForm.getFileName();

		// Missing or empty uploads are rejected before any parsing, and the upload view is
		// returned with the error.
		if ( resourceFile == null || resourceFile.length() < 1 )
		{
			saveError("moduleDesigner.languageForm.uploadForm.uploadFile", new ActionMessage("jsp.module.upload.failed.0bytes", "resourceFile"));
			return "moduleDesigner.language.resource.upload";
		}

		final Map<String, Properties> properties = new LinkedHashMap<>();

		// Any file name containing ".zip" is read as an archive.
		if ( fileName.lastIndexOf(".zip") != -1 )
		{
			// Entries are walked through the stream, while each entry's content is read through
			// the JarFile opened on the same file.
			try (final JarInputStream in = new JarInputStream(new FileInputStream(resourceFile));
				final JarFile jar = new JarFile(resourceFile))
			{
				logManifest(jar.getManifest());

				ZipEntry zipEntry = in.getNextEntry();
				// The copy keeps the previous locales. Each locale found in the archive is removed
				// from it, and only locales that were not in it are added back through
				// extendLocaleList, which also gives each tab a bundle for them.
				final List<Locale> localeListCopy = new ArrayList<>(languageForm.getLocaleList());
				languageForm.getLocaleList().clear();

				while (zipEntry != null)
				{
					if ( !zipEntry.isDirectory() && zipEntry.getName().endsWith(".properties") )
					{
						final Locale locale = validateFile(jar.getInputStream(zipEntry), zipEntry.getName(), properties);
						if ( locale != null && !localeListCopy.remove(locale) )
						{
							languageForm.extendLocaleList(locale);
						}
					}
					zipEntry = in.getNextEntry();
				}

				// Locales still in the copy did not appear in the archive, so their bundles are
				// removed from every tab.
				Iterator<Locale> iter = localeListCopy.iterator();
				while (iter.hasNext())
				{
					final Locale locale = iter.next();
					iter.remove();
					for ( final InputGUITab tab : module.getGUITabs() )
					{
						tab.removeResourceBundle(locale);
					}
				}
				in.closeEntry();
				in.close();
			}
			catch (final Exception e)
			{
				log.warn("Import resource failed: " + e);
				saveError("moduleDesigner.languageForm.uploadForm.uploadFile", new ActionMessage("jsp.module.upload.failed", "resourceFile"));
				return "moduleDesigner.language.resource.upload";
			}
		}
		else if ( !resourceFile.isDirectory() )
		{
			try (final FileInputStream fileIn = new FileInputStream(resourceFile))
			{
				final Locale locale = validateFile(fileIn, fileName, properties);
				if ( locale != null && !languageForm.getLocaleList().contains(locale) )
				{
					languageForm.extendLocaleList(locale);
				}
			}
			catch (final Exception e)
			{
				log.warn("Import resource failed: " + e);
				saveError("moduleDesigner.languageForm.uploadForm.uploadFile", new ActionMessage("jsp.module.upload.failed", "resourceFile"));
				return "moduleDesigner.language.resource.upload";
			}
		}

		// Also reached when no file name yields a two-letter language. For example, an archive
		// holding only ModuleResources.properties gets an empty code from validateFile and is
		// skipped.
		if ( properties.isEmpty() )
		{
			log.warn("Resource file dosent contains property-files!");
			saveError("moduleDesigner.languageForm.uploadForm.uploadFile", new ActionMessage("jsp.module.upload.failed", "resourceFile"));
			return "moduleDesigner.language.resource.upload";
		}

		// The list is rebuilt from the languages in the first tab's first resource key. This
		// happens only while the list is empty, so normally only for the first tab. With no tabs
		// the list stays empty.
		languageForm.getLocaleList().clear();
		for ( final InputGUITab tab : module.getGUITabs() )
		{
			if ( languageForm.getLocaleList().isEmpty() )
			{
				String fallBackLocale = null;
				for (final KeyValue entry : tab.getResourceKeys().get(0).getEntries())
				{
					if ( StringUtils.equals(entry.getKey(), languageForm.getDefaultLanguage()) )
					{
						fallBackLocale = entry.getKey();
					}

					languageForm.getLocaleList().add(Locale.of(entry.getKey()));
				}

				// When the current default language is not among those entries, the first listed
				// locale becomes the default.
				if ( StringUtils.isBlank(fallBackLocale) )
				{
					// set first locale as fallback locale and dont inform the user
					languageForm.setDefaultLanguage(languageForm.getLocaleList().get(0).getLanguage());
				}
			}

			mergeProperties(properties, tab.getResourceKeys());

			for ( final InputGUIObject inputGUIObject : tab.getChildren() )
			{
				mergeProperties(properties, inputGUIObject.getResourceKeys());
			}
		}

		return "moduleDesigner.language.upload.close";
	}

	private void logManifest(final Manifest manifest)
	{
		if ( manifest != null )
		{
			final Map<String, Attributes> attrs = manifest.getEntries();
			for ( final String name : attrs.keySet() )
			{
				final Attributes attr = attrs.get(name);
				log.debug(name + ": \n");
				for (final Object a : attr.keySet())
				{
					log.debug("\t " + a + ": " + attr.getValue((Attributes.Name) a));
				}
			}
		}
	}

	/**
	 * Takes the language from the file name: the first match of LOCALE_PATTERN, trimmed, with
	 * underscores removed. Only a two-letter result is accepted; its properties are stored under
	 * that code and its Locale is returned. Otherwise the stream is left unread and null is
	 * returned. A later file with the same code replaces the earlier bundle.
	 */
	private Locale validateFile(final InputStream inputStream, String language, final Map<String, Properties> properties) throws IOException
	{
		language = find(language);
		language = StringUtils.trimToEmpty(language);
		language = language.replace("_", "");

		if ( language.length() == 2 )
		{
			final Properties p = new Properties();
			p.load(inputStream);
			properties.put(language, p);
			return Locale.of(language);
		}

		return null;
	}

	/**
	 * For each language bundle, every resource key found in it is removed from the bundle. Its
	 * value is written into the KeyValue entry whose key equals the bundle's language. Because
	 * matched keys are consumed, later calls only see keys not yet used. A bundle left empty is
	 * dropped from the map at the start of the next call.
	 */
	private void mergeProperties(final Map<String, Properties> resourcebundles, final List<ResourceKeyEntry> resourceKeys)
	{
		for ( final Iterator<Map.Entry<String, Properties>> bundelIter = resourcebundles.entrySet().iterator(); bundelIter.hasNext(); )
		{
			Map.Entry<String, Properties> bundle = null;
			bundle = bundelIter.next();
			final Properties properties = bundle.getValue();

			if ( properties == null || properties.isEmpty() )
			{
				bundelIter.remove();
				continue;
			}

			for (final ResourceKeyEntry resourceKey : resourceKeys)
			{
				final String key = resourceKey.getKey();
				final Object entryValue = properties.remove(key);
				if ( entryValue != null )
				{
					for (final KeyValue kv : resourceKey.getEntries())
					{
						if ( StringUtils.equals(bundle.getKey(), kv.getKey()) )
						{
							kv.setValue(entryValue.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the whole first match, including the leading underscore, or null when there is none.
	 * validateFile turns that null into an empty string.
	 */
	private static String find(final CharSequence input)
	{
		final Matcher matcher = LOCALE_PATTERN.matcher(input);
		if ( matcher.find() )
		{
			return matcher.group(0);
		}
		return null;
	}

	@Override
	protected String complianceFileName(final String name)
	{
		// The module name is passed through StringUtil.makeAsciiCompliant and capitalized, then
		// wrapped as Module-Resourcefiles[<name>].zip. AjaxControl uses this as the export jar's
		// file name.
		return "Module-Resourcefiles[" + StringUtils.capitalize(StringUtil.makeAsciiCompliant(name)) + "].zip";
	}
}
