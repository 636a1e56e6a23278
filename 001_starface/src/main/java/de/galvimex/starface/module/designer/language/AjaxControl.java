/*
 * Ajax actions of the language page, which answer through JSON properties. defaultLanguage
 * switches the module's default locale and updates every tab to it, and refreshes the tab editor
 * preview when a tab is being edited. exportFile gathers each tab's and child object's properties
 * per language and writes them as ModuleResources_<lang>.properties into a temporary folder. It
 * packs that folder into a jar with a module manifest and registers the jar for download for one
 * hour.
 */
package de.galvimex.starface.module.designer.language;

import de.galvimex.commons.util.JarUtil;
import de.galvimex.starface.helpers.FileUtils;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.servlets.DownloadServlet;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class AjaxControl
extends Control
{
	/**
	 * Requested language bound from the request. It is compared with the form's current default,
	 * so nothing changes when the two are equal.
	 */
	private String	defaultLanguage;

	public String defaultLanguage()
	{
		if ( !StringUtils.equals(defaultLanguage, languageForm.getDefaultLanguage()) )
		{
			module.setDefaultLocale(defaultLanguage);
			// Reads back the value stored in the module, so the form mirrors what the module
			// holds.
			languageForm.setDefaultLanguage(module.getDefaultLocale());

			for ( final InputGUITab tab : module.getGUITabs() )
			{
				tab.updateGUI(languageForm.getDefaultLocale());
			}

			final InputGUITab editTab = moduleDesignerForm.getGui().getTab().getEdit().getComponentEditor().getTab();
			if ( editTab != null )
			{
				moduleDesignerForm.getGui().getTab().getPreview().setLanguage(defaultLanguage);
				moduleDesignerForm.getGui().getTab().init(editTab, module);
			}
		}

		setJSONproperty(new JSONObject().element("defaultLanguage", languageForm.getDefaultLanguage()));
		return "success";
	}

	public String exportFile()
	{
		Map<String, Properties> bundels = new LinkedHashMap<>();

		for ( final InputGUITab tab : module.getGUITabs() )
		{
			// toProperties returns the map to keep using, so each result is assigned back. The map
			// ends up keyed by language, and each key becomes one file below.
			bundels = tab.toProperties(bundels);

			for ( final InputGUIObject inputGUIObject : tab.getChildren() )
			{
				bundels = inputGUIObject.toProperties(bundels);
			}
		}

		try
		{
			final File folder = new File(FileUtils.getTempDir(), "module-resourcekey");
			for ( final String lang : bundels.keySet() )
			{
				final File file = new File(folder, "ModuleResources_" + lang + ".properties");
				file.getParentFile().mkdirs();
				try ( final FileOutputStream out = new FileOutputStream(file) )
				{
					bundels.get(lang).store(out, null);
				}
			}

			final File jarFile = new File(FileUtils.getTempDir(), complianceFileName(module.getName()));
			JarUtil.createJar(createManifest(module), folder, jarFile);
			// The temporary folder is removed once the jar is built. If an exception is thrown
			// earlier, the client receives the error message instead of a key.
			org.apache.commons.io.FileUtils.deleteQuietly(folder);

			// The returned key and the jar's file name let the client fetch the file.
			final String key = DownloadServlet.registerFileForDownload(jarFile, Duration.ofHours(1), true, true, null);
			setJSONproperty(new JSONObject().element("key", key).element("filename", jarFile.getName()));
		}
		catch (final Exception ex)
		{
			setJSONproperty(new JSONObject().element("error", true).element("message", "Unable to export Language files!"));
		}

		return "success";
	}

	/**
	 * Builds two manifest sections: MODULE with the module's metadata and JAR with the time of
	 * this export.
	 */
	private Manifest createManifest(final Module module)
	{
		final Manifest manifest = new Manifest();
		Attributes a;

		a = new Attributes();
		a.putValue("Name", this.module.getName());
		a.putValue("ID", this.module.getId());
		a.putValue("DefaultLocale", this.module.getDefaultLocale());
		a.putValue("CreateTime", formatSimpleDate(new Date(this.module.getCreateTime())));
		a.putValue("CreatedWith", this.module.getCreatedWith());
		a.putValue("Vendor", this.module.getVendor());
		a.putValue("Version", String.valueOf(this.module.getVersion()));
		a.putValue("ImplVersion", this.module.getImplVersion());
		manifest.getEntries().put("MODULE", a);

		a = new Attributes();
		a.putValue("CreateTime", formatSimpleDate(new Date()));
		manifest.getEntries().put("JAR", a);
		return manifest;
	}

	private String formatSimpleDate(final Date date)
	{
		// English day and month names keep the manifest text independent of the server's default
		// locale.
		return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH).format(date);
	}

	/**
	 * @param defaultLanguage the defaultLanguage to set
	 */
	public void setDefaultLanguage(final String defaultLanguage)
	{
		this.defaultLanguage = defaultLanguage;
	}
}
