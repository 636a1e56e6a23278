/*
 * Handles the component editor's request actions by delegating to the shared ComponentEditorForm.
 * Setters fill in the request values (package id, component id, parent id, predecessor id, select
 * and push flags), and the editor form and component library are injected from the conversation
 * scope. All of this must happen before an action method runs. After a change to the tree, each
 * action calls update so the tree form and selection are rebuilt from the function, then validates
 * the module. Almost every action returns the iframe result name; execute dispatches elsewhere.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.MultipleValueVariable;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.expression.EqualExpression;
import de.galvimex.starface.module.core.model.expression.ExpressionFactory;
import de.galvimex.starface.module.core.model.statement.CommentStatement;
import de.galvimex.starface.module.core.model.statement.ElseStatement;
import de.galvimex.starface.module.core.model.statement.EvaluableIfStatement;
import de.galvimex.starface.module.core.model.statement.FunctionCallStatement;
import de.galvimex.starface.module.core.runtime.functions.callHandling.audio.TextToSpeech2;
import de.galvimex.starface.module.core.runtime.functions.callHandling.call.GetCaller2;
import de.galvimex.starface.module.core.runtime.functions.callHandling.call.Hangup;
import de.galvimex.starface.module.core.runtime.functions.callHandling.call.ModuleDescriptor;
import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.starface.module.designer.development.function.edit.componentLibrary.ComponentLibraryForm;
import de.galvimex.starface.module.designer.development.function.edit.componentLibrary.PackageWrapper;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionMessage;

/**
 * Controller for component layout design pane. Performs adding, moving, removing or editing of components.
 */
public class Control
                   extends ModuleDesignerBijectionBase
{
   
   private static Logger log = LogManager.getLogger(Control.class);
   /**
    * Outcome name returned by the editing and selection actions, whether they succeed or fail.
    */
   private final String RESULT = "moduleDesigner.development.function.edit.componentEditor.componentConfig.iframe";
   /**
    * Protected so that the AJAX subclass can reach the same editor state.
    */
   protected ComponentEditorForm componentEditorForm;
   private ComponentLibraryForm componentLibrary;
   private String packageId;
   /**
    * Holds a library function id in addComponent and a tree component id in the move, remove and
    * selection actions.
    */
   protected String componentId;
   private String parentComponentId;
   private String previousComponentId;
   /**
    * Defaults to true, so a newly added component becomes the single selection unless the request
    * turns this off.
    */
   private boolean selectComponent = true;
   /**
    * False by default, which inserts the new component right behind the predecessor. True takes
    * the position from the predecessor's child count, or appends the component when there is no
    * predecessor.
    */
   private boolean pushComponent;

   @Override
   public String execute()
   {
      return dispatch("moduleDesigner.development");
   }
   
   public String componentConfig ()
   {
      return RESULT;
   }
   
   /**
    * Builds a default "Hello World" program if the current function is still empty.
    * 
    * @return iframe-result.
    */
   public String loadDefaultComponents ()
   {
      // Builds the sample program only for an empty function and only when both the form and the
      // library were injected; otherwise it just refreshes and validates.
      if(componentEditorForm != null
         && componentEditorForm.getComponentTree().getCurrentFunction().getChildren().isEmpty()
         && componentLibrary != null)
      {
         // Function GetCaller2
         String currentPackage = new ModuleDescriptor().getId();
         // Looks up the function by its package id and the simple class name, then turns it into a
         // call statement ready for insertion.
         PackageWrapper packageWrapper = componentLibrary.getPackageById(currentPackage);
         String currentFunction = GetCaller2.class.getSimpleName();
         Function function  = (Function) packageWrapper.getComponentById(currentFunction);
         FunctionCallStatement getCaller = function.createFunctionCall();
         // The caller lookup's output variable; the if condition below refers to it by name.
         Variable countryCode = getCaller.getOutputVar("countryCode");
         
         // Function TextToSpeech2 (German)
         currentPackage = new de.galvimex.starface.module.core.runtime.functions.callHandling.audio.ModuleDescriptor().getId();
         packageWrapper = componentLibrary.getPackageById(currentPackage);
         currentFunction = TextToSpeech2.class.getSimpleName();
         function  =  (Function) packageWrapper.getComponentById(currentFunction);
         FunctionCallStatement text2speech1 = function.createFunctionCall();
         String speaker1 = "";
         
         // The speaker is set only if this voice is among the input's possible values; otherwise
         // the initial value is kept.
         if(text2speech1.getInputVar("speaker").getPossibleValues().contains("Katrin-8kHz"))
         {
            speaker1 = "Katrin-8kHz";
         }
         
         text2speech1.setInputValue("speaker", speaker1, false);

         // The text input is a multi-value variable, so the phrase is given as a list of words.
         List<MultipleValueVariable.Value> values1 = new ArrayList<>();
         MultipleValueVariable.Value germanHallo = new MultipleValueVariable.Value();
         germanHallo.value = "Hallo";
         values1.add(germanHallo);
         MultipleValueVariable.Value germanWelt = new MultipleValueVariable.Value();
         germanWelt.value = "Welt";
         values1.add(germanWelt);
         
         MultipleValueVariable germanText = (MultipleValueVariable) text2speech1.getInputVar("text");
         germanText.setValues(values1);

         // Function TextToSpeech2 (English)
         FunctionCallStatement text2speech2 = function.createFunctionCall();
         String speaker2 = "";
         
         if(text2speech2.getInputVar("speaker").getPossibleValues().contains("David-8kHz"))
         {
            speaker2 = "David-8kHz";
         }
         
         text2speech2.setInputValue("speaker", speaker2, false);

         List<MultipleValueVariable.Value> values2 = new ArrayList<>();
         MultipleValueVariable.Value englishHello = new MultipleValueVariable.Value();
         englishHello.value = "Hello";
         values2.add(englishHello);
         MultipleValueVariable.Value englishWorld = new MultipleValueVariable.Value();
         englishWorld.value = "World";
         values2.add(englishWorld);
         
         MultipleValueVariable englishText = (MultipleValueVariable) text2speech2.getInputVar("text");
         englishText.setValues(values2);

         // Function Hangup
         currentPackage = new ModuleDescriptor().getId();
         packageWrapper = componentLibrary.getPackageById(currentPackage);
         currentFunction = Hangup.class.getSimpleName();
         function  =  (Function) packageWrapper.getComponentById(currentFunction);
         FunctionCallStatement hangup = function.createFunctionCall();
         // Comment0 (Line0)
         CommentStatement comment0 = new CommentStatement();
         comment0.setComment("This is a simple \"Hello World\" program");
         // IfStatement (Line1)
         EvaluableIfStatement if1 = new EvaluableIfStatement();
         EqualExpression expr1 = ExpressionFactory.newExpressionWithVariables(EqualExpression.class);
         // The first operand refers to the country code variable by its name with an underscore
         // prefix. The second operand is the literal "de" taken by value.
         expr1.getFirstVariable().setValue("_" + countryCode.getName());
         expr1.getFirstVariable().setValueByReference(true);
         expr1.getSecondVariable().setValue("de");
         expr1.getSecondVariable().setValueByReference(false);
         if1.getEvaluableVariable().setExpression(expr1);
         // Comment1 (Line2)
         CommentStatement comment1 = new CommentStatement();
         comment1.setComment("For a german caller say \"Hello World\" in german");
         // ElseStatement
         ElseStatement else1 = new ElseStatement();
         // Comment2 (Line3)
         CommentStatement comment2 = new CommentStatement();
         comment2.setComment("For everyone else, just say \"Hello World\"");
         
         // add components
         componentEditorForm.addComponent(null, null, comment0);
         componentEditorForm.update();
         componentEditorForm.addComponent(null, comment0.getId(), getCaller);
         componentEditorForm.update();
         componentEditorForm.addComponent(null, getCaller.getId(), if1);
         componentEditorForm.update();
         // With no predecessor, comment1 becomes the first child of the if, and text2speech1
         // follows it. The final tree is comment0, getCaller, if1{comment1, text2speech1},
         // else1{comment2, text2speech2}, hangup.
         componentEditorForm.addComponent(if1.getId(), null, comment1);
         componentEditorForm.update();
         componentEditorForm.addComponent(if1.getId(), comment1.getId(), text2speech1);
         componentEditorForm.update();
         // The else is a sibling placed behind the if at function level, not a child of it.
         componentEditorForm.addComponent(null, if1.getId(), else1);
         componentEditorForm.update();
         componentEditorForm.addComponent(else1.getId(), null, comment2);
         componentEditorForm.update();
         componentEditorForm.addComponent(else1.getId(), comment2.getId(), text2speech2);
         componentEditorForm.update();
         componentEditorForm.addComponent(null, else1.getId(), hangup);
         componentEditorForm.update();
         // Selecting the if makes its configuration form the one shown.
         componentEditorForm.selectComponent(if1.getId());
      }
      
      // Also runs when no sample was built; it is skipped only when no form was injected.
      Optional.ofNullable(componentEditorForm).ifPresent(ComponentEditorForm::update);
      return validateModule(RESULT);
   }
   
   /**
    * Returns null when the package or component is unknown or when instantiation fails. A non-null
    * result is a new object that the caller can insert into the tree.
    */
   private ExecutableObject createComponentCallById (String moduleId, String functionId)
   {
      ExecutableObject callStatement = null;
      PackageWrapper packageWrapper = componentLibrary.getPackageById(moduleId);
      
      if(null != packageWrapper)
      {
         ExecutableObject obj = packageWrapper.getComponentById(functionId);
         if(obj != null)
         {
            // StringUtils.equals also handles a null module id. This core package yields a fresh
            // instance of the same statement class, while other packages produce a call of the
            // library function.
            if(StringUtils.equals(moduleId, "starface.lang"))
            {
               // for component of core module there is nothing to clone
               try
               {
                  // Requires a public or accessible no-argument constructor. A reflective failure
                  // is logged and leaves the result null.
                  callStatement = obj.getClass().getDeclaredConstructor().newInstance();
               }
               catch (ReflectiveOperationException e)
               {
                  if(log.isErrorEnabled())
                  {
                     log.error("Could not instantiate a call statement of type " + obj.getClass().getName());
                  }
               }
               
            }
            else
            {
               Function func = (Function) obj;
               callStatement = func.createFunctionCall();
            }

         }
      }
      return callStatement;
   }



   /**
    * Adds the new component to parent component, specified by id. Function components are cloned as callstatement to
    * add.
    * 
    * @return outcome
    */
   public String addComponent ()
   {
      // Here packageId and componentId name a library entry, not a node of the tree.
      ExecutableObject callStatement = createComponentCallById(packageId, componentId);
      
      if(callStatement == null)
      {
         if(log.isWarnEnabled())
         {
            log.warn("Did not find callStatement for packageId " + packageId + " and componentId " + componentId);
         }
         
         // The error is recorded for display, but the same iframe result is returned as on
         // success.
         saveError("add.Component",
                   new ActionMessage("Did not find component with parent-Id " + parentComponentId + " and component-id "
                                     + componentId, false));
      }
      else
      {
         // add the component
         if(!componentEditorForm.addComponent(parentComponentId, previousComponentId, pushComponent, callStatement))
         {
            if(log.isWarnEnabled())
            {
               log.warn("Did not add component by componentId " + componentId + " in parentId " + parentComponentId);
            }
            
            // On a rejected insertion, for example under a parent that allows no subcomponents,
            // neither update nor validation runs.
            return RESULT;
         }
         
         // ensure all changes were consolidated
         componentEditorForm.update();
         
         // select atomic component
         if(selectComponent)
         {
            // The new statement's id can be found here only because update rebuilt the tree after
            // the insertion.
            componentEditorForm.selectComponent(callStatement.getId());
         }
         
         // validate the module
         validateModule(RESULT);
      }
      
      // The outcome of the validation does not change the result name.
      return RESULT;
   }
   
   public String moveComponent ()
   {
      // The form returns false for an unknown component and also when re-inserting fails, in which
      // case it restores the old position first. Moving a component onto itself or into its own
      // subtree reports success without any change.
      if(!componentEditorForm.moveComponent(parentComponentId, previousComponentId, componentId))
      {
         if(log.isWarnEnabled())
         {
            log.warn("Did not find component for parentComponentId " + parentComponentId + " and componentId "
                     + componentId);
         }
         
         saveError("move.Component",
                   new ActionMessage("Did not find component with parent-Id " + parentComponentId + " and component-id "
                                     + componentId, false));
         // The tree was not changed on this path, so update and validation are skipped.
         return RESULT;
      }

      // ensure all changes were consolidated
      componentEditorForm.update();
      //validate the module
      validateModule(RESULT);
      return RESULT;
   }

   /**
    * Removes the element, specified by component id.
    * 
    * @return outcome.
    */
   public String removeComponent()
   {
      // true also drops the removed component's cache entries, unlike the removal done inside a
      // move.
      if(!componentEditorForm.removeComponent(componentId, true))
      {
         if(log.isWarnEnabled())
         {
            log.warn("Did not remove component by componentId " + componentId);
         }
         
         // An unknown id or a failed removal returns without update or validation.
         return RESULT;
      }
      
      // ensure all changes were consolidated
      componentEditorForm.update();
      // validate the module
      validateModule(RESULT);
      return RESULT;
   }

   /**
    * Selects the componentId.
    * 
    * @return outcome.
    */
   public String selectComponent ()
   {
      // Besides selecting, this also builds the configuration form for the chosen component.
      componentEditorForm.selectComponent(componentId);
      return RESULT;
   }

   /**
    * Multiselect componentId
    *
    * @return outcome.
    */
   public String multiSelectComponent()
   {
      // Multi and range selection reset the configuration form to the one built for no component,
      // since no single component is being edited.
      componentEditorForm.multiSelectComponent(componentId);
      return RESULT;
   }
   
   /**
    * Range select componentId
    *
    * @return outcome.
    */
   public String rangeSelectComponent()
   {
      // The range is computed by the tree form from the given component id and the current
      // selection.
      componentEditorForm.rangeSelectComponent(componentId);
      return RESULT;
   }

   /**
    * Sets the known componentEditor of this control.
    * 
    * @param componentEditorForm
    *           target componentEditor.
    */
   @In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.development.function.edit.componentEditor", nested = true) 
   public void setComponentEditor (ComponentEditorForm componentEditorForm)
   {
      // Injected from the conversation scope under this name; every editing and selection action
      // depends on it being set.
      this.componentEditorForm = componentEditorForm;
   }
   
   /**
    * Sets the known componentLibrary of this control.
    *
    * @param componentLibrary
    *           target componentLibrary.
    */
   @In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.development.function.edit.componentLibrary", nested = true)
   public void setComponentLibrary(ComponentLibraryForm componentLibrary)
   {
      // Needed only to resolve library entries in addComponent and in loadDefaultComponents.
      this.componentLibrary = componentLibrary;
   }

   /**
    * Sets componentId.
    * 
    * @param componentId
    *           target componentId.
    */
   public void setComponentId (String componentId)
   {
      this.componentId = componentId;
   }
   
   /**
    * Sets packageId.
    * 
    * @param packageId
    *           target packageId.
    */
   public void setPackageId (String packageId)
   {
      this.packageId = packageId;
   }

   /**
    * Gets parentComponentId.
    * 
    * @return value.
    */
   public String getParentComponentId ()
   {
      return parentComponentId;
   }

   /**
    * Sets target parentComponentId.
    * 
    * @param parentComponentId
    *           value.
    */
   public void setParentComponentId (String parentComponentId)
   {
      this.parentComponentId = parentComponentId;
   }

   /**
    * Gets previousComponentId.
    * 
    * @return value.
    */
   public String getPreviousComponentId ()
   {
      return previousComponentId;
   }

   /**
    * Sets target previousComponentId.
    * 
    * @param previousComponentId
    *           value.
    */
   public void setPreviousComponentId (String previousComponentId)
   {
      this.previousComponentId = previousComponentId;
   }

   /**
    * Returns the selectComponent.
    * 
    * @return the selectComponent
    */
   public boolean isSelectComponent ()
   {
      return selectComponent;
   }

   /**
    * Sets the selectComponent.
    * 
    * @param selectComponent
    *           the selectComponent to set
    */
   public void setSelectComponent (boolean selectComponent)
   {
      this.selectComponent = selectComponent;
   }

   /**
    * Returns the pushComponent.
    * 
    * @return the pushComponent
    */
   public boolean isPushComponent ()
   {
      return pushComponent;
   }

   /**
    * Sets the pushComponent.
    * 
    * @param pushComponent
    *           the pushComponent to set
    */
   public void setPushComponent (boolean pushComponent)
   {
      // Read only by addComponent, which passes it on to the form to choose the insertion
      // position.
      this.pushComponent = pushComponent;
   }

   
   
}
