package de.galvimex.starface.viewhelpers;

/**
 * Base of a form whose view has a pane slider; a subclass sets the slider up in
 * {@link #initPaneSlider(PaneSliderBean)}.
 */
public class PaneSliderForm {

	private PaneSliderBean paneSlider;

	/**
	 * Makes a new pane slider and has the subclass set it up.
	 */
	protected void preparePaneSlider() {
		paneSlider = new PaneSliderBean();
		initPaneSlider(paneSlider);
	}

	protected void initPaneSlider(PaneSliderBean paneSlider) {
	}

	public PaneSliderBean getPaneSlider() {
		return paneSlider;
	}
}
