/*
 * Holds the editable name, description and instance id of a module instance, and in setValues
 * checks the name and writes name and description onto a ModuleInstance. The three setters pass
 * every value through StringParameter.cutInjectionChars before storing it. hashCode and equals
 * compare only these three strings. A list of RpcEntryPointWrapper objects, each pairing an RPC
 * entry point with its function, is kept for display. That list is transient, so it takes no part
 * in equality or in the serialization-based clone.
 */
package de.galvimex.starface.module.manager.instanceConfig.config;

import de.galvimex.starface.helpers.StringParameter;
import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.entryPoint.RpcEntryPoint;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

public class DefaultInstanceConfig extends InstanceConfig {

    private static final long serialVersionUID = 875926464237325900L;
    
    
    
    /**
     * Non-static inner class, so each wrapper reads the enclosing config's name at call time;
     * renaming the config changes what every wrapper's getName returns.
     */
    public class RpcEntryPointWrapper {
        
        private final RpcEntryPoint entryPoint;
        private final Function function;
        
        RpcEntryPointWrapper(RpcEntryPoint rpcEntryPoint, Function function) {
            this.entryPoint = rpcEntryPoint;
            this.function = function;
        }
        
        public String getName() {
            // Prefixes the entry point with the instance name, e.g. instance "crm" and entry point
            // "lookup" give "crm.lookup".
            return name + "." + entryPoint.getName();
        }
        
        public String getDescription(){
            return function.getEscapedDescription();
        }
        
        public List<Variable> getInputVars(){
            //will not be deeply cloned, just return this as unmodifiable list
            return Collections.unmodifiableList(function.getInputVars());
        }
        
        public List<Variable> getOutputVars(){
            //will not be deeply cloned, just return this as unmodifiable list
            return Collections.unmodifiableList(function.getOutputVars());
        }
            
    }
    
    
    
    DefaultInstanceConfig(final Module module) {
        super(module);
    }

    private String name = "";
    private String description = "";
    private String instanceId = "";

    /**
     * Transient, so the copy made by clone() has null here: deserialization does not write
     * transient fields and does not rerun this initializer.
     */
    private transient List<RpcEntryPointWrapper> rpcEntryPoints = new LinkedList<DefaultInstanceConfig.RpcEntryPointWrapper>();


    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        this.name = StringParameter.cutInjectionChars(name);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = StringParameter.cutInjectionChars(description);
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(final String instanceId) {
        this.instanceId = StringParameter.cutInjectionChars(instanceId);
    }

    @Override
    public DefaultInstanceConfig clone() {
        // Deep copy by serializing and deserializing. The copy keeps name, description and
        // instanceId, but the transient fields of this class and of InstanceConfig (module, bean
        // name, template, entry points) come back null.
        return SerializationUtils.clone(this);
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((instanceId == null) ? 0 : instanceId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Requires an exact class match, so a ServiceInstanceConfig never equals a plain
        // DefaultInstanceConfig with the same strings.
        if (getClass() != obj.getClass()) return false;
        DefaultInstanceConfig other = (DefaultInstanceConfig) obj;
        if (description == null) {
            if (other.description != null) return false;
        } else if (!description.equals(other.description)) return false;
        if (name == null) {
            if (other.name != null) return false;
        } else if (!name.equals(other.name)) return false;
        if (instanceId == null) {
            if (other.instanceId != null) return false;
        } else if (!instanceId.equals(other.instanceId)) return false;
        return true;
    }

    @Override
    public List<ConfigurationProblem> setValues(final ModuleInstance instance, final ModuleRegistry registry) {
        // Blank means null, empty or whitespace only; a blank name stops with one problem and
        // leaves the instance untouched.
        if (StringUtils.isBlank(this.getName())) {
            final ConfigurationProblem problem = new ConfigurationProblem();
            problem.setErrorMessage("module.manager.instanceConfig.error.emptyName");
            // The property path is built from the bean name, e.g. bean "cfg" gives "cfg.name", so
            // the problem is tied to the name field.
            problem.setPropertyName(this.getBeanName() + ".name");
            return Collections.singletonList(problem);
        }

        // Uniqueness is a case-sensitive exact match against all installed instances. The instance
        // being saved is skipped by comparing ids, so it may keep its own name.
        for (final ModuleInstance anyInstance : registry.getInstalledInstances()) {
            if (this.getName().equals(anyInstance.getName()) && !anyInstance.getId().equals(instance.getId())) {
                final ConfigurationProblem problem = new ConfigurationProblem();
                problem.setErrorMessage("module.manager.instanceConfig.error.nameNotUnique");
                problem.setPropertyName(this.getBeanName() + ".name");
                return Collections.singletonList(problem);
            }
        }

        // Reached only when both checks pass; instanceId is not written to the instance here.
        instance.setName(this.getName());
        instance.setDescription(this.getDescription());

        return Collections.emptyList();
    }

    /**
     * Stores the caller's list itself, without copying.
     */
    public void setRpcEntryPoints(List<RpcEntryPointWrapper> rpcEntryPoints) {
        this.rpcEntryPoints = rpcEntryPoints;
    }
    
    public List<RpcEntryPointWrapper> getRpcEntryPoints() {
        return rpcEntryPoints;
    }
}
