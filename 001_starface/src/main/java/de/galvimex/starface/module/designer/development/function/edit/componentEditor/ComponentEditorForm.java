package de.galvimex.starface.module.designer.development.function.edit.componentEditor;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.ComponentConfigForm;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.EmptyComponentForm;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree.ComponentTreeForm;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.viewhelpers.PaneSliderBean;
import de.galvimex.starface.viewhelpers.PaneSliderForm;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A mechanism for building complex components from the default components, like functions, inner statements and
 * expressions.
 */
public class ComponentEditorForm extends PaneSliderForm
{
   private static Logger log = LogManager.getLogger(ComponentEditorForm.class);
   private ComponentTreeForm componentTreeForm = new ComponentTreeForm();
   private ComponentConfigForm componentConfigForm = new EmptyComponentForm();
   private Function function;

   /**
    * Default constructor, prepares the pane slider.
    */
   public ComponentEditorForm()
   {
      preparePaneSlider();
   }

   /**
    * Constructor.
    * 
    * @param preparePaneSlider
    *           if true the prepared slider panes get their own heights (upper pane nearly full size).
    */
   public ComponentEditorForm(boolean preparePaneSlider)
   {
      // Both branches prepare the slider. Passing true only overrides the pane heights afterwards,
      // 98% and 1% instead of 50% and 50%.
      if(preparePaneSlider)
      {
         preparePaneSlider();
         // own configuration
         PaneSliderBean paneSlider = getPaneSlider();
         paneSlider.getPane1().setHeight("98%");
         paneSlider.getPane2().setHeight("1%");
      }
      else
      {
         preparePaneSlider();
      }
   }

   @Override
   protected void initPaneSlider(PaneSliderBean paneSlider)
   {
      paneSlider.setId("moduleDesigner.development.function.edit.componentLayoutEditor.paneSlider");
      
      paneSlider.setUrl("/admin/module/designer/development.function.edit.componentEditor.control!callback.action");
      paneSlider.setActive(true);
      paneSlider.setVertical(false);

      paneSlider.getPane1().setClassName("white toplinedark rightlinedark bottomlinedark");
      paneSlider.getPane2().setClassName("white toplinedark rightlinedark");
      paneSlider.getPane1().setHeight("50%");
      paneSlider.getPane2().setHeight("50%");
      paneSlider.getPane2().setStatic(true);
      paneSlider.getPane2().setDisplay(true);
   }

   public ComponentConfigForm getComponentConfig()
   {
      return componentConfigForm;
   }

   /**
    * Rebuilds the tree for the function and recreates the config form. A null function leaves no
    * selection and gives createForm(null).
    */
   public void init(Function function)
   {
      this.function = function;

      ComponentWrapper<ExecutableObject, Control> selected = null;
      if(function != null)
      {
         componentTreeForm.init(function);
         List<ComponentWrapper<ExecutableObject, Control>> selection = getComponentTree().getSelectedComponents4Function(this.function.getId());
         
         // if function has content but no selection, select first statement
         if(selection.isEmpty() && !function.getChildren().isEmpty())
         {
            // selection contains exactly one item
            componentTreeForm.singleSelectComponents(((ExecutableObject) function.getChildren().get(0)).getId());
            // The selection is re-read after selecting the first child, so it reflects the tree's
            // state.
            selection = getComponentTree().getSelectedComponents4Function(this.function.getId());
         }
         
         // The config form is built only for exactly one selected component. With none or several,
         // createForm gets null.
         if(selection.size() == 1)
         {
            selected = selection.get(0);
         }
      }

      componentConfigForm = ComponentConfigForm.createForm(selected);
   }
   
   /**
    * Re-runs init with the stored function. Calling this before init with a non-null function
    * throws.
    */
   public void update ()
   {
      if(function != null)
      {
         init(function);
      }
      else
      {
         throw new IllegalStateException("Form was not initialized!");
      }
   }

   /**
    * Adds <code>exec</code> as child of component <code>parentId</code>, behind <code>predecessorId</code>.
    * 
    * @param parentId
    *           id of parent component, could be null or empty (meaning: add <code>exec</code> directly as a child of
    *           the current function).
    * @param predecessorId
    *           id of predecessor component, could be null or empty (meaning: add <code>exec</code> as first child of
    *           the parent, <code>parentId</code>).
    * @param exec
    *           ExecutableObject to add, may not be null.
    * @return true if <code>exec</code> could be added, false otherwise.
    */
   public boolean addComponent (String parentId, String predecessorId, ExecutableObject exec)
   {
      return addComponent(parentId, predecessorId, false, exec);
   }
   
   /**
    * Adds <code>exec</code> as child of component <code>parentId</code>. If the parent is collapsed,
    * <code>exec</code> is appended and the parent gets expanded.
    * 
    * @param parentId
    *           id of parent component, could be null or empty (meaning: add <code>exec</code> directly as a child of
    *           the current function).
    * @param predecessorId
    *           id of predecessor component, could be null or empty (meaning: add <code>exec</code> at idx 0 of the
    *           parent, <code>parentId</code>).
    * @param pushComponent
    *           if true the position is taken from the number of children of the predecessor or, without predecessor,
    *           <code>exec</code> is added as last child; otherwise (default) it is inserted behind the predecessor.
    * @param exec
    *           ExecutableObject to add, may not be null.
    * @return true if <code>exec</code> could be added, false otherwise.
    */
   public boolean addComponent (String parentId, String predecessorId, boolean pushComponent, ExecutableObject exec)
   {
      ComponentWrapper<ExecutableObject, Control> parentWrapper = findComponent(parentId);
      ComponentWrapper<ExecutableObject, Control> predecessorWrapper = findComponent(predecessorId);
      ExecutableContainer parent;
      
      // If no wrapper is found for parentId, the current function becomes the parent.
      if(parentWrapper == null)
      {
         parent = function;
         parentWrapper = componentTreeForm.getCurrentFunction();
      }
      else
      {
         // Parents that do not accept subcomponents are refused before anything changes.
         if(!parentWrapper.isSubcomponentsAllowed())
         {
            return false;
         }
         
         parent = (ExecutableContainer) parentWrapper.getWrappedElement();
      }
      
      if(parent != null && exec != null)
      {
         int position = 0;
         
         if(pushComponent)
         {
            // With push, the position is the predecessor's own child count. For example, a
            // predecessor with 3 children gives 3, and that is then clamped to the parent's size.
            if(predecessorWrapper != null && parentWrapper.isSubcomponentsAllowed())
            {
               position = predecessorWrapper.getChildren().size();
            }
            else
            {
               position = parent.getChildren().size(); // last child
            }
         }
         else if(predecessorWrapper != null)
         {
            // If the predecessor is not a child of parent, indexOf gives -1, so the position
            // becomes 0 (first child). Without a predecessor the position stays 0.
            position = parent.getChildren().indexOf(predecessorWrapper.getWrappedElement()) + 1;
         }

         // Clamps the position to 0..size. For example, a parent with 2 children and a computed 5
         // gives 2, which appends.
         position = Math.min(position, parent.getChildren().size());
         position = Math.max(position, 0);
         
         try
         {
            // A collapsed parent ignores the computed position. The child is appended and the
            // parent is expanded.
            if(parentWrapper.isDisplayExtended())
            {
               parent.addChild(position, exec);
            }
            else
            {
               parentWrapper.setDisplayExtended(true);
               parent.addChild(exec);
            }
            
            return true;
         }
         catch(Exception e)
         {
            // Failures in addChild are logged and reported as false rather than thrown.
            log.warn("Cannot add component", e);
         }
      }
      
      return false;
   }

   /**
    * Moves component <code>componentId</code> beneath component <code>parentId</code>, behind
    * <code>predecessorId</code>.
    * 
    * @param parentId
    *           id of parent component, could be null or empty, then the current function is used as parent.
    * @param predecessorId
    *           id of predecessor component, could be null or empty, then component with id <code>parentId</code> is
    *           taken as parent and the component is moved as its first child.
    * @param componentId
    *           id of component to move
    * @return true if component could be moved or is a parent of the target anyway, false otherwise.
    */
   public boolean moveComponent (String parentId, String predecessorId, String componentId)
   {
      ComponentWrapper<ExecutableObject, Control> wrapper = findComponent(componentId);

      if(wrapper == null)
      {
         return false;
      }

      ComponentWrapper<ExecutableObject, Control> parentWrapper = findComponent(parentId);

      if(parentWrapper == null)
      {
         parentWrapper = componentTreeForm.getCurrentFunction();
      }

      // True when the target parent is the moved component or lies inside its subtree. The tree is left
      // unchanged but success is reported, as the method contract states.
      if(wrapper.getWrappedElement().getId().equals(parentWrapper.getWrappedElement().getId())
         || isParent(wrapper.getWrappedElement(), parentWrapper.getWrappedElement()))
      {
         // can't move a component beneath one of its own children.
         return true;
      }

      try
      {
         // The cache is kept because the same element is re-added right away. Only a real removal
         // clears it.
         ComponentWrapper<ExecutableObject, Control> oldParentWrapper = wrapper.getParent();
         ExecutableContainer oldParent = (ExecutableContainer) oldParentWrapper.getWrappedElement();
         int oldIndex = oldParent.getChildren().indexOf(wrapper.getWrappedElement());
         removeComponent(componentId, false);
         if(!addComponent(parentId, predecessorId, wrapper.getWrappedElement()))
         {
            oldParent.addChild(oldIndex, wrapper.getWrappedElement());
            wrapper.setParent(oldParentWrapper);
            return false;
         }
         return true;
      }
      catch(Exception e)
      {
         log.warn("Failed to move component", e);
         return false;
      }
   }

   /**
    * Walks up target's ancestors, comparing ids. Target itself is never compared with component.
    * An unparented target gives false.
    */
   private boolean isParent (ExecutableObject component, ExecutableObject target)
   {
      if(target.getParent() == null)
      {
         return false;
      }
      
      if(target.getParent().getId().equals(component.getId()))
      {
         return true;
      }
      
      return isParent(component, target.getParent());
   }

   public void selectComponent (String componentId)
   {
      componentTreeForm.singleSelectComponents(componentId);
      // The config form is built for the newly selected single component.
      componentConfigForm = ComponentConfigForm.createForm(componentTreeForm.getComponentFromCache(componentId));
   }

   public void multiSelectComponent (String componentId)
   {
      componentTreeForm.multiSelectComponents(componentId);
      // A multi-selection has no single component to configure, so an empty form is created.
      componentConfigForm = ComponentConfigForm.createForm(null);
   }

   public void rangeSelectComponent (String componentId)
   {
      componentTreeForm.rangeSelectComponents(componentId);
      // A range selection likewise gets an empty config form.
      componentConfigForm = ComponentConfigForm.createForm(null);
   }

   public ComponentWrapper<ExecutableObject, Control> findComponent (String id)
   {
      return componentTreeForm.getComponentFromCache(id);
   }

   public boolean removeComponent (String componentId, boolean clearCache)
   {
      ComponentWrapper<ExecutableObject, Control> wrapper = findComponent(componentId);
      
      if(wrapper == null)
      {
         return false;
      }
      
      try
      {
         // The container is taken from the wrapper's parent. Any exception while detaching is
         // logged and gives false.
         ExecutableContainer parent = (ExecutableContainer)wrapper.getParent().getWrappedElement();
         parent.removeChild(wrapper.getWrappedElement());
         // Unlinks the wrapper from its former parent after the model child is removed.
         wrapper.setParent(null);
         
         if(clearCache)
         {
            // Drops the cached wrappers for this id, so later lookups no longer find it.
            componentTreeForm.clearCacheForExecutable(wrapper.getId());
         }
         
         return true;
      }
      catch(Exception e)
      {
         log.warn("Failed to remove component", e);
         return false;
      }
   }

   public ComponentTreeForm getComponentTree()
   {
      return componentTreeForm;
   }

   /**
    * Returns currently edited function.
    * 
    * @return Returns function.
    */
   public Function getFunction()
   {
      return function;
   }
}
