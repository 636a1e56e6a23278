/*
 * Holds an ordered tree of executable nodes and passes operations down through it. addChild and
 * removeChild move nodes between containers and keep the parent links in step, and afterLoad
 * restores those links. Enable, disable, validate, afterLoad, beforeSave and copy-time id
 * remapping all recurse into the children. Read-only queries walk the subtree to collect errors,
 * descendants and typed children, to find a node by id, or to find a node's next sibling. copyTree
 * picks the topmost selected nodes in tree order and copies them with one shared change map.
 */
package de.galvimex.starface.module.core.model;

import de.galvimex.commons.util.ListUtil;
import de.galvimex.starface.module.core.model.errors.BasicError;
import de.galvimex.starface.module.core.model.statement.AbstractFunctionCallStatement;

import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Container for node classes like IF or DO WHILE, which have child statements.
 */
public abstract class ExecutableContainer extends ExecutableObject {

    private static final long serialVersionUID = 1L;

    /**
     * These are the ordered children that this container owns. Each child's parent link is set
     * when it is added and cleared when it is removed.
     */
    private List<ExecutableObject> children = new ArrayList<>();

    @Override
    protected void afterCopy(Map<String, String> predecessorChanges) {
        // gives the input and output variables new ids and passes all id changes on to the children
        Map<String, String> changedIds = new HashMap<>(predecessorChanges);
        // Each input and output variable gets a new id. The map records old id to new id, so
        // references in this node and its descendants can be rewritten.
        for (Variable var : getInputVars()) {
            String oldId = var.changeId();
            changedIds.put(oldId, var.getId());
        }
        for (Variable var : getOutputVars()) {
            String oldId = var.changeId();
            changedIds.put(oldId, var.getId());
        }
        super.afterCopy(changedIds);
        // Each child passes the map on, so every descendant receives it once.
        for (ExecutableObject child : getChildren()) {
            child.afterCopy(changedIds);
        }
    }

    @Override
    public void disable() {
        super.disable();
        for (ExecutableObject child : getChildren()) {
            child.disable();
        }
    }

    @Override
    public void enable() {
        super.enable();
        for (ExecutableObject child : getChildren()) {
            child.enable();
        }
    }

    public List<ExecutableObject> copyTree(Collection<ExecutableObject> inclusionSet) {
        LinkedList<ExecutableObject> resultList = new LinkedList<>();
        // A null or empty inclusion set yields an empty list, and nothing is copied.
        if (inclusionSet != null && !inclusionSet.isEmpty()) {
            Map<String, String> changeMap = new HashMap<>();// sammelt per copy alle ids und in der folge die ids der variablen

            // If this container itself is in the set, only its own copy is returned and the
            // children are not examined.
            if (inclusionSet.contains(this)) {
                resultList.add(copy(changeMap));
                return resultList;
            } else {
                orderSubtrees(inclusionSet, resultList);
                // Every selected subtree is copied with the same change map instance.
                return resultList.stream().map(o -> o.copy(changeMap)).collect(Collectors.toCollection(LinkedList::new));
            }
        } else {
            return resultList;
        }
    }

    /**
     * Adds the topmost elements of this subtree that are contained in rootNodes to resultList, in tree order.
     * @param rootNodes
     * @param resultList
     */
    private void orderSubtrees(Collection<ExecutableObject> rootNodes, List<ExecutableObject> resultList) {
        // Example: children [a, B, c], where B is a container holding d, with rootNodes {c, d},
        // give [d, c]. The descendants of a selected node are not visited.
        if (rootNodes.contains(this)) {
            resultList.add(this);
            return;
        } else {
            for (ExecutableObject o : children) {
                if (rootNodes.contains(o)) {
                    resultList.add(o);
                } else if (o instanceof ExecutableContainer) {
                    ((ExecutableContainer) o).orderSubtrees(rootNodes, resultList);
                }
            }
        }
    }

    public List<BasicError> getErrorsDeep() {
        // Starts with this node's own entries, errors and warnings alike. It then appends the
        // children's entries in tree order, descending into containers.
        ArrayList<BasicError> ret = new ArrayList<>(super.getErrors());
        for (ExecutableObject child : getChildren()) {
            if (child instanceof ExecutableContainer) {
                ret.addAll(((ExecutableContainer) child).getErrorsDeep());
            } else {
                ret.addAll(child.getErrors());
            }
        }
        return ret;
    }

    public boolean isErroneousDeep() {
        if (super.isErroneous()) {
            return true;
        }
        for (ExecutableObject child : getChildren()) {
            if ((child instanceof ExecutableContainer) && ((ExecutableContainer) child).isErroneousDeep()) {
                return true;
            } else if (child.isErroneous()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the child following the given one, or null if there is none.
     * @param base
     * @return
     */
    public ExecutableObject getFollower(ExecutableObject base) {
        // Example: with children [a, b, c], base b gives index 1, which becomes 2 < 3, so c is
        // returned. Base c becomes 3, which is not < 3, so null is returned. An absent base gives
        // -1, and the test short-circuits before the increment.
        int index = children.indexOf(base);
        if (index >= 0 && children.size() > ++index) {
            return children.get(index);
        } else {
            return null;
        }
    }

    @XmlElementWrapper
    @XmlElementRef
    public List<ExecutableObject> getChildren() {
        return children;
    }

    public void setChildren(List<ExecutableObject> children) {
        this.children = children;
    }

    public void addChild(ExecutableObject child) {
        addChild(children.size(), child);
    }

    public void addChild(int index, ExecutableObject child) {
        // The child is first detached from any current parent, so adding moves it rather than
        // sharing it.
        if (child.getParent() != null) {
            child.getParent().removeChild(child);
        }
        // The search covers this whole subtree, so an id already used by any descendant throws a
        // RuntimeException. The throw comes after detaching, so the child has already left its old
        // parent.
        if (this.findChildDeep(child.getId()) != null) {
            // wirklich neue id!
            throw new RuntimeException("Id collision fuer element: " + child);
        }
        ListUtil.add(children, index, child);
        child.setParent(this);
        // A child added to a disabled container is disabled as well.
        if (getDisabled()) {
            child.disable();
        }
    }

    void insertChildAfter(ExecutableObject child, ExecutableObject previousChild) {
        int index = children.indexOf(previousChild);
        // The assert runs only when assertions are enabled. Otherwise a missing previousChild
        // gives -1, which the increment turns into 0, so the child goes in at the front. Unlike
        // addChild, this does not detach, check ids, set the parent or disable.
        assert index >= 0;
        children.add(++index, child);
    }

    public void removeChild(ExecutableObject child) {
        if (children.remove(child)) {
            child.setParent(null);
        }
    }

    public List<ExecutableObject> getChildrenDeep() {
        ArrayList<ExecutableObject> ret = new ArrayList<>();
        for (ExecutableObject ex : children) {
            ret.add(ex);
            if (ex instanceof ExecutableContainer) {
                ret.addAll(((ExecutableContainer) ex).getChildrenDeep());
            }
        }
        return ret;
    }

    public int getChildrenCountDeep() {
        // Counts every descendant. For example, three children, one of them a container with two
        // leaf children, give 3 + 2 = 5.
        return children.size() + children.stream().filter(child -> child instanceof ExecutableContainer).mapToInt(child -> ((ExecutableContainer) child).getChildrenCountDeep()).sum();
    }

    @Override
    public void beforeSave() {
        super.beforeSave();
        for (ExecutableObject eo : getChildrenDeep()) {
            eo.beforeSave();
        }
    }

    @Override
    public void afterLoad() {
        super.afterLoad();
        // Each direct child gets its parent set before its own afterLoad runs. For a container
        // child, that call repeats this step one level down.
        for (ExecutableObject eo : getChildren()) {
            eo.setParent(this);
            eo.afterLoad();
        }
    }

    public List<AbstractFunctionCallStatement> getFunctionCallsDeep() {
        return getTypedChildrenDeep(AbstractFunctionCallStatement.class);
    }

    public <T> List<T> getTypedChildren(Class<T> type) {
        // isAssignableFrom keeps children whose class is the type or a subtype. The result is a
        // new mutable ArrayList, which getTypedChildrenDeep then extends.
        return getChildren().stream().filter(child -> type.isAssignableFrom(child.getClass())).map(type::cast).collect(Collectors.toCollection(ArrayList::new));
    }

    public <T> List<T> getTypedChildrenDeep(Class<T> type) {
        List<T> ret = getTypedChildren(type);
        for (Object child : getChildren()) {
            if (child instanceof ExecutableContainer) {
                ret.addAll(((ExecutableContainer) child).getTypedChildrenDeep(type));
            }
        }
        return ret;
    }

    public ExecutableObject findChildDeep(String id) {
        // Direct children are checked before any descent, so a direct match wins over a deeper
        // one. A blank id is never found.
        ExecutableObject ret = findChild(id);
        if (ret != null) {
            return ret;
        }
        for (ExecutableObject child : children) {
            if (child instanceof ExecutableContainer) {
                ret = ((ExecutableContainer) child).findChildDeep(id);
                if (ret != null) {
                    return ret;
                }
            }
        }
        return ret;
    }

    public ExecutableObject findChild(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return children.stream().filter(exe -> StringUtils.equals(exe.getId(), id)).findFirst().orElse(null);
    }

    @Override
    public void validate() {
        super.validate();
        // A disabled container stops here, so its children keep whatever errors they already had.
        if (getDisabled()) {
            return;
        }

        for (ExecutableObject child : children) {
            child.validate();
        }
    }

}
