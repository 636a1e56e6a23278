/*
 * Builds the tab strip for editing one InputGUITab: settings, edit, preview and, only when
 * ModuleDesignerForm.LANGUAGE_TAB_VISIBILITY is set, languages. It owns one form per tab. init
 * stores the tab and hands it, with the module, to every sub form, and the tab Control later
 * re-initialises only the form behind the active tab. The activate methods select tabs by the
 * numeric ids given to the Tab fields.
 */
package de.galvimex.starface.module.designer.gui.tab;

import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.designer.ModuleDesignerForm;
import de.galvimex.starface.module.designer.gui.tab.config.ConfigForm;
import de.galvimex.starface.module.designer.gui.tab.edit.EditForm;
import de.galvimex.starface.module.designer.gui.tab.languages.LanguagesForm;
import de.galvimex.starface.module.designer.gui.tab.preview.PreviewForm;
import de.galvimex.starface.viewhelpers.PaneSliderBean;
import de.galvimex.starface.viewhelpers.PaneSliderForm;
import de.galvimex.starface.viewhelpers.tabs.Tab;
import de.galvimex.starface.viewhelpers.tabs.TabList;

public class TabForm extends PaneSliderForm {
  private final TabList tabList;
  private final PreviewForm previewForm = new PreviewForm();
  private final LanguagesForm languagesForm = new LanguagesForm();
  private final EditForm editForm = new EditForm();
  private final ConfigForm configForm = new ConfigForm();

  private InputGUITab tab;
  
  /**
   * The ids 1 to 4 are repeated as literals in activateConfigTab, activateEditTab and
   * activatePreviewTab, so an id changed here must change there too. The fields are public so the
   * tab Control can compare the active tab against them.
   */
  public final Tab settings = new Tab(1);
  public final Tab edit = new Tab(2);
  public final Tab preview = new Tab(3);
  public final Tab languages = new Tab(4);

  public TabForm() {
    // Tabs are added in the order settings, edit, preview, languages, each with its tiles
    // definition and caption key set first.
    tabList = new TabList("/admin/module/designer/gui.tab.control.action");

    settings.setTilesDefName("moduleDesigner.gui.tab.config");
    settings.setCaptionKey("jsp.module.tab.tabSettings");
    tabList.addTab(settings);

    edit.setTilesDefName("moduleDesigner.gui.tab.edit");
    edit.setCaptionKey("jsp.module.tab.edit");
    tabList.addTab(edit);

    preview.setTilesDefName("moduleDesigner.gui.tab.preview");
    preview.setCaptionKey("jsp.module.tab.preview");
    tabList.addTab(preview);

    // When the flag is off, the languages Tab is still built but gets no tiles definition or
    // caption and is never added to tabList.
    if (ModuleDesignerForm.LANGUAGE_TAB_VISIBILITY) {
      languages.setTilesDefName("moduleDesigner.gui.tab.languages");
      languages.setCaptionKey("jsp.module.tab.languages");
      tabList.addTab(languages);
    }

    preparePaneSlider();
  }

  @Override
  protected void initPaneSlider(PaneSliderBean paneSlider) {
    // A horizontal, inactive slider whose pane 1 is static and 42px high, while pane 2 gets the
    // height "*".
    paneSlider.setId("moduleDesigner.gui.tab.paneSlider");
    paneSlider.setActive(false);
    paneSlider.setVertical(false);
    paneSlider.getPane1().setClassName("white borderdark");
    paneSlider.getPane1().setStatic(true);
    paneSlider.getPane1().setHeight("42px");
    paneSlider.getPane2().setHeight("*");
  }

  public void activatePreviewTab() {
    // 3 is the id of the preview Tab.
    tabList.setActiveTabId(3);
  }

  public void activateEditTab() {
    tabList.setActiveTabId(2);
  }

  public void activateConfigTab() {
    tabList.setActiveTabId(1);
  }

  /**
   * Returns null until init has stored a tab, and getName does the same.
   */
  public String getId() {
    if (tab != null)
      return tab.getId();
    return null;
  }

  public InputGUITab getTab() {
    return tab;
  }

  public EditForm getEdit() {
    return editForm;
  }

  public PreviewForm getPreview() {
    return previewForm;
  }
  
  public LanguagesForm getLanguagesForm() {
    return languagesForm;
  }
  
  public ConfigForm getConfig() {
    return configForm;
  }

  public String getName() {
    if (tab != null)
      return tab.getName();
    return null;
  }

  public TabList getTabList() {
    return tabList;
  }

  /**
   * Until this runs, getTab returns null and the tab Control would re-initialise sub forms with a
   * null tab. All four sub forms are initialised, including languages when its tab is hidden.
   */
  public void init(InputGUITab tab, Module module) {
    this.tab = tab;
    configForm.init(tab);
    editForm.init(tab, module);
    previewForm.init(tab, module);
    languagesForm.init(tab, module);
  }
}
