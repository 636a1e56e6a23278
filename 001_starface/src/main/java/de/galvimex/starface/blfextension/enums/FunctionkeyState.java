package de.galvimex.starface.blfextension.enums;

/**
 * State of a function key as the phone shows it. getGuiState is the number the GUI uses for it.
 */
public enum FunctionkeyState {
	/**
	 * The key has no function assigned.
	 */
	NOTASSIGNED(0),
	/**
	 * The key needs attention; its function carries a warning.
	 */
	BLINKING(1);

	private final int guiState;

	FunctionkeyState(int guiState) {
		this.guiState = guiState;
	}

	public int getGuiState() {
		return guiState;
	}
}
