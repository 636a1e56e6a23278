/*
 * Contract for every context menu element: ids, caption, type and disabled state, plus refreshing
 * view state and performing the action for a context.
 */
package de.galvimex.starface.module.ui;

public interface IContextMenuElement<C extends IContext> {
        	
	public String getComponentId();
		
	public String getEntryId();
	
	public String getCaption();		
	
	public boolean isDisabled();
	
	public String getType();

	public void updateViewState(C context);

	public void perform(C context) throws Exception;	
		
}
