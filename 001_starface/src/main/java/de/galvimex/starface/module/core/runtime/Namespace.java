/*
 * Keeps a chain of variable scopes. Each Namespace holds its own map and falls back to its parent
 * for reads and writes. An assignment goes to the nearest scope that already holds the id,
 * otherwise to this one. Closeable values are collected in a set owned by a namespace built
 * without a parent, and closeCloseableVars closes them.
 */
package de.galvimex.starface.module.core.runtime;

import com.google.common.collect.Sets;

import java.io.Closeable;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * A Namespace contains all variables within a specified context.
 */
public class Namespace implements Serializable {

    private static final long serialVersionUID = 1L;

    private Namespace parent;
    private final Map<String, Object> variables = new HashMap<>();

    /**
     * Null for namespaces constructed with a parent, so addCloseableVar passes values up to the
     * first ancestor that has a set. It is an identity set, so equal but distinct closeables are
     * each kept.
     */
    private Set<Closeable> closeables;

    public Namespace(Namespace parent) {
        this.parent = parent;
        if (parent == null) {
            closeables = Sets.newIdentityHashSet();
        }
    }

    /**
     * Closes each recorded value quietly, then clears the set so a second call closes nothing
     * twice. It then repeats this on every ancestor.
     */
    public void closeCloseableVars() {
        if (closeables != null) {
            for (Closeable c : closeables) {
                IOUtils.closeQuietly(c);
            }
            closeables.clear();
        }
        if (parent != null) {
            parent.closeCloseableVars();
        }
    }

    void addCloseableVar(Closeable varValue) {
        if (closeables != null) {
            closeables.add(varValue);
        } else if (parent != null) {
            parent.addCloseableVar(varValue);
        }
    }

    /**
     * If the id exists in this scope or any ancestor, setVariableValueImpl overwrites it there.
     * Only an unknown id is created in this namespace.
     */
    public void setVariableValue(String id, Object value) {
        if (setVariableValueImpl(id, value)) {
            return;
        }
        variables.put(id, value);
        if (value instanceof Closeable) {
            addCloseableVar((Closeable) value);
        }
    }

    private boolean setVariableValueImpl(String id, Object value) {
        if (variables.containsKey(id)) {
            variables.put(id, value);
            if (value instanceof Closeable) {
                addCloseableVar((Closeable) value);
            }
            return true;
        }
        if (parent != null) {
            return parent.setVariableValueImpl(id, value);
        }
        return false;
    }

    public boolean hasVariable(String var) {
        if (variables.containsKey(var)) {
            return true;
        }
        if (parent != null) {
            return parent.hasVariable(var);
        }
        return false;
    }

    /**
     * A stored null counts as absent, so the lookup goes on to the parent. For example, with
     * parent x=5 and child x=null, this returns 5 while hasVariable returns true.
     */
    public Object getVariableValue(String var) {
        Object ret = variables.get(var);
        if (ret != null) {
            return ret;
        }
        if (parent != null) {
            return parent.getVariableValue(var);
        }
        return null;
    }

    public void defineVariable(String varId, Object value) {
        if (varId == null) {
            return;
        }
        // The null placeholder makes setVariableValue find the id here, so the value lands in this
        // scope even if an ancestor has the same id.
        variables.put(varId, null);
        setVariableValue(varId, value);
    }

    public Namespace getParent() {
        return parent;
    }

    public void setParent(Namespace parent) {
        this.parent = parent;
    }

}
