package de.galvimex.starface.viewhelpers;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * State of a pane slider: two panes side by side (or one above the other when not vertical) with
 * a slider between them. The view posts a changed size of the panes to {@code url}, under the
 * bean's {@code id} as parameter path.
 */
@Getter
@Setter
public class PaneSliderBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * One pane: its size, CSS class, whether it keeps its size ({@code static}) and whether it is
	 * shown.
	 */
	@Getter
	@Setter
	public static class Pane implements Serializable {
		private static final long serialVersionUID = 1L;
		private String width;
		private String height;
		private String className;
		@Getter(lombok.AccessLevel.NONE)
		@Setter(lombok.AccessLevel.NONE)
		private boolean fixed;
		private boolean display = true;

		public boolean isStatic() {
			return fixed;
		}

		public void setStatic(boolean fixed) {
			this.fixed = fixed;
		}
	}

	private String id;
	private String url;
	private int sliderSize;
	private boolean active;
	private boolean vertical = true;
	private final Pane pane1 = new Pane();
	private final Pane pane2 = new Pane();
}
