/*
 * Handles requests for the function sub-view by dispatching to the shared development view.
 */
package de.galvimex.starface.module.designer.development.function;

import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;

public class Control extends ModuleDesignerBijectionBase
{
    @Override
	public String execute()
    {
    	return dispatch("moduleDesigner.development");
    }
}
