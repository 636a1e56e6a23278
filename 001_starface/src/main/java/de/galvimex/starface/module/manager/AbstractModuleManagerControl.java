/*
 * Base for module-manager actions, holding the module registry its subclasses call and leaving
 * execute to each subclass.
 */
package de.galvimex.starface.module.manager;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.shared.actions.Struts2ActionSupport;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

public abstract class AbstractModuleManagerControl extends Struts2ActionSupport
{
    protected ModuleRegistry moduleRegistry;

    @Override
    public abstract String execute();

    /**
     * The field is set only through this setter, marked for the In interceptor at application
     * scope.
     */
    @In(scope = ScopeType.APPLICATION, name = "moduleRegistry")
    public final void setModuleRegistry(ModuleRegistry moduleRegistry)
    {
        this.moduleRegistry = moduleRegistry;
    }
}
