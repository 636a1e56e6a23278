/*
 * Converts module model objects to and from XML with JAXB, using one binding context that is built
 * when the class loads. The static initializer registers the model types the XML may contain:
 * modules, functions, variables, GUI inputs, statements, expressions, entry points, resources and
 * module instances. marshallObject writes an ExecutableObject as indented XML to a caller-supplied
 * stream. unmarshalObject reads one back through a StAX reader with DTD support and external
 * entity resolution turned off. Both methods create their own marshaller or unmarshaller from the
 * shared context on every call.
 */
package de.galvimex.starface.module.core.model;

import de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.AGIServiceEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.LifeCycleEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.RpcEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.TimerEntryPoint;
import de.galvimex.starface.module.core.model.expression.AndExpression;
import de.galvimex.starface.module.core.model.expression.EqualExpression;
import de.galvimex.starface.module.core.model.expression.GreaterThanExpression;
import de.galvimex.starface.module.core.model.expression.GreaterThanOrEqualExpression;
import de.galvimex.starface.module.core.model.expression.IsEmptyExpression;
import de.galvimex.starface.module.core.model.expression.IsNotEmptyExpression;
import de.galvimex.starface.module.core.model.expression.IsNotTrueExpression;
import de.galvimex.starface.module.core.model.expression.IsTrueExpression;
import de.galvimex.starface.module.core.model.expression.LessThanExpression;
import de.galvimex.starface.module.core.model.expression.LessThanOrEqualExpression;
import de.galvimex.starface.module.core.model.expression.NestedExpression;
import de.galvimex.starface.module.core.model.expression.NotEqualExpression;
import de.galvimex.starface.module.core.model.expression.OrExpression;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.core.model.gui.bool.Checkbox;
import de.galvimex.starface.module.core.model.gui.date.DateTimeInput;
import de.galvimex.starface.module.core.model.gui.descriptive.Headline;
import de.galvimex.starface.module.core.model.gui.descriptive.Infotext;
import de.galvimex.starface.module.core.model.gui.descriptive.Line;
import de.galvimex.starface.module.core.model.gui.number.NumberChoice;
import de.galvimex.starface.module.core.model.gui.number.NumberInput;
import de.galvimex.starface.module.core.model.gui.number.NumberList;
import de.galvimex.starface.module.core.model.gui.resource.KeyValueMap;
import de.galvimex.starface.module.core.model.gui.resource.UploadFileInput;
import de.galvimex.starface.module.core.model.gui.starface.GroupSelection;
import de.galvimex.starface.module.core.model.gui.starface.UserSelection;
import de.galvimex.starface.module.core.model.gui.text.PasswordInput;
import de.galvimex.starface.module.core.model.gui.text.TextChoice;
import de.galvimex.starface.module.core.model.gui.text.TextInput;
import de.galvimex.starface.module.core.model.gui.text.TextList;
import de.galvimex.starface.module.core.model.gui.timer.TimerSettingsInput;
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.model.resource.ListResource;
import de.galvimex.starface.module.core.model.resource.MapResource;
import de.galvimex.starface.module.core.model.resource.TimerSettingsResource;
import de.galvimex.starface.module.core.model.statement.BeanShellScript;
import de.galvimex.starface.module.core.model.statement.BooleanVariableDefinitionStatement;
import de.galvimex.starface.module.core.model.statement.BreakStatement;
import de.galvimex.starface.module.core.model.statement.CommentStatement;
import de.galvimex.starface.module.core.model.statement.ContinueStatement;
import de.galvimex.starface.module.core.model.statement.CopyVariableStatement;
import de.galvimex.starface.module.core.model.statement.DelayedForkedFunctionCallStatement;
import de.galvimex.starface.module.core.model.statement.ElseStatement;
import de.galvimex.starface.module.core.model.statement.EvaluableIfStatement;
import de.galvimex.starface.module.core.model.statement.EvaluableWhileLoopStatement;
import de.galvimex.starface.module.core.model.statement.ExitIfChannelDownStatement;
import de.galvimex.starface.module.core.model.statement.ExitStatement;
import de.galvimex.starface.module.core.model.statement.ForEachElementInListStatement;
import de.galvimex.starface.module.core.model.statement.ForEachElementInMapStatement;
import de.galvimex.starface.module.core.model.statement.FunctionCallStatement;
import de.galvimex.starface.module.core.model.statement.IfNotStatement;
import de.galvimex.starface.module.core.model.statement.IfStatement;
import de.galvimex.starface.module.core.model.statement.ImmediatelyForkedCallStatement;
import de.galvimex.starface.module.core.model.statement.ListVariableDefinitionStatement;
import de.galvimex.starface.module.core.model.statement.MapVariableDefinitionStatement;
import de.galvimex.starface.module.core.model.statement.NumberVariableDefinitionStatement;
import de.galvimex.starface.module.core.model.statement.ObjectVariableDefinitionStatement;
import de.galvimex.starface.module.core.model.statement.RegisterForCallEventsCallStatement;
import de.galvimex.starface.module.core.model.statement.ReturnIfChannelDownStatement;
import de.galvimex.starface.module.core.model.statement.ReturnStatement;
import de.galvimex.starface.module.core.model.statement.StringVariableDefinitionStatement;
import de.galvimex.starface.module.core.model.statement.SwitchCaseStatement;
import de.galvimex.starface.module.core.model.statement.SwitchDefaultStatement;
import de.galvimex.starface.module.core.model.statement.SwitchStatement;
import de.galvimex.starface.module.core.model.statement.SynchronizedBlockStatement;
import de.galvimex.starface.module.core.model.statement.TypedVariableDefinition;
import de.galvimex.starface.module.core.model.statement.UnRegisterForCallEventsCallStatement;
import de.galvimex.starface.module.core.model.statement.VariableAssignmentStatement;
import de.galvimex.starface.module.core.model.statement.WhileLoopStatement;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class JaxbPersister {

  /**
   * Set once in the static block and only read afterwards. JAXBContext is documented as usable
   * from many threads, so both methods share it and create a fresh Marshaller or Unmarshaller per
   * call.
   */
  private static JAXBContext jaxbContext;
  
  static {
    // Class loading has to succeed for either method to work. The RuntimeException thrown below
    // leaves the class initializer as an ExceptionInInitializerError. Later uses of the class then
    // get NoClassDefFoundError instead of a JAXBException.
    try {
      // Only the classes passed here, plus types JAXB can reach statically from them, take part in
      // binding. A new subtype that appears in XML only through a supertype reference must be
      // added to this list. This matters for statements, expressions, GUI elements, entry points
      // and resources. If it is missing, its element is not recognised when marshalling or
      // unmarshalling. Any mapping error in any listed class, such as a conflicting element name,
      // makes the whole context fail to build.
      jaxbContext = JAXBContext.newInstance(Module.class,
                                            Function.class,
                                            Variable.class,
                                            MultipleValueVariable.class,
                                            //GUI
                                            Checkbox.class,  
                                            PasswordInput.class,
                                            TextInput.class,
                                            TextChoice.class,
                                            TextList.class,
                                            NumberInput.class,
                                            NumberChoice.class,
                                            NumberList.class,
                                            TimerSettingsInput.class,
                                            DateTimeInput.class,
                                            UploadFileInput.class, 
                                            Headline.class,
                                            Infotext.class,
                                            Line.class,
                                            KeyValueMap.class,
                                            UserSelection.class,
                                            GroupSelection.class,
                                            InputGUITab.class,
                                            InputGUIDescriptor.class,
                                            //Statements
                                            BeanShellScript.class,
                                            BooleanVariableDefinitionStatement.class,
                                            BreakStatement.class,
                                            ElseStatement.class,
                                            ForEachElementInListStatement.class,
                                            ForEachElementInMapStatement.class,
                                            FunctionCallStatement.class,
                                            IfStatement.class,
                                            ListVariableDefinitionStatement.class,
                                            MapVariableDefinitionStatement.class,
                                            NumberVariableDefinitionStatement.class,
                                            ReturnStatement.class,
                                            ReturnIfChannelDownStatement.class,
                                            ExitStatement.class,
                                            ExitIfChannelDownStatement.class,
                                            StringVariableDefinitionStatement.class,
                                            VariableAssignmentStatement.class,
                                            CopyVariableStatement.class,
                                            WhileLoopStatement.class,
                                            //Entrypoints
                                            AGIKernelEntryPoint.class,
                                            AGIServiceEntryPoint.class,
                                            LifeCycleEntryPoint.class,
                                            TimerEntryPoint.class,
                                            RpcEntryPoint.class, 
                                            //Ressources
                                            FileResource.class,
                                            TimerSettingsResource.class,
                                            ContinueStatement.class,
                                            IfNotStatement.class,
                                            ObjectVariableDefinitionStatement.class,
                                            CommentStatement.class, 
                                            TypedVariableDefinition.class,
                                            ListResource.class,
                                            MapResource.class,
                                            EvaluableVariable.class,
                                            NestedExpression.class,
                                            AndExpression.class,
                                            OrExpression.class,
                                            EqualExpression.class,
                                            NotEqualExpression.class,
                                            IsTrueExpression.class,
                                            IsNotTrueExpression.class,
                                            IsEmptyExpression.class,
                                            IsNotEmptyExpression.class,
                                            LessThanExpression.class,
                                            LessThanOrEqualExpression.class,
                                            GreaterThanExpression.class,
                                            GreaterThanOrEqualExpression.class,
                                            EvaluableIfStatement.class,
                                            EvaluableWhileLoopStatement.class,
                                            SwitchStatement.class,
                                            SwitchCaseStatement.class,
                                            SwitchDefaultStatement.class,
                                            ImmediatelyForkedCallStatement.class,
                                            DelayedForkedFunctionCallStatement.class,
                                            SynchronizedBlockStatement.class, 
                                            //Module instance
                                            ModuleInstance.class,
                                            RegisterForCallEventsCallStatement.class,
                                            UnRegisterForCallEventsCallStatement.class);
    } catch (JAXBException e) {
      // JAXBException is checked and a static initializer cannot throw it, so it is wrapped in an
      // unchecked exception. That ends class initialization with the original cause attached.
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Writes obj as the XML document to out. The object's class must be bound by the context above
   * with a root element mapping, otherwise marshal throws a JAXBException. Exceptions from
   * marshalling go to the caller unchanged.
   */
  public static void marshallObject(ExecutableObject obj, OutputStream out) throws JAXBException {
    // A new Marshaller per call, because Marshaller instances are not meant to be shared between
    // threads while the context is.
    Marshaller marsh = jaxbContext.createMarshaller();
    // Turns on line breaks and indentation. This only changes whitespace, so the XML this class
    // writes can still be read by unmarshalObject.
    marsh.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
    // With no encoding property set, the marshaller uses its default encoding, which is UTF-8 for
    // JAXB.
    marsh.marshal(obj, out);
  }

  /**
   * Reads one XML document from in and returns its root as an ExecutableObject. The root element
   * must map to a class that is an ExecutableObject. Otherwise the cast below throws
   * ClassCastException, which is not a JAXBException. Reader-creation failures are reported as
   * JAXBException, so callers handle one checked type.
   */
  public static ExecutableObject unmarshalObject(InputStream in) throws JAXBException {
    // Created per call for the same thread-sharing reason as the marshaller in marshallObject.
    Unmarshaller unmarschaller = jaxbContext.createUnmarshaller();
    // Only XMLStreamException from the StAX setup is caught here. Errors from unmarshal itself are
    // already JAXBException and pass through.
    try {
      // parse without DTDs and external entities
      XMLInputFactory inputFactory = XMLInputFactory.newFactory();
      // A new factory is made on each call, so these property changes never affect other users of
      // StAX. A DOCTYPE in the input is not processed as a DTD, so entities declared in it are not
      // expanded. If the StAX implementation does not support this property, setProperty throws
      // IllegalArgumentException, which is not caught here.
      inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      // Stops references to external entities from being resolved, so parsing never reads content
      // from outside the given stream. This is set together with the DTD switch so that entity
      // handling stays off either way.
      inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      // Must come after both setProperty calls, because the reader takes the factory's settings at
      // the moment it is created. Reversing the order would parse with the defaults. The encoding
      // comes from the document's XML declaration or byte-order mark, since no encoding is passed
      // here.
      XMLStreamReader reader = inputFactory.createXMLStreamReader(in);
      // Unmarshalling from the configured reader rather than from in directly makes JAXB go
      // through the restricted parser. Passing the raw stream to the unmarshaller would skip the
      // factory settings above.
      return (ExecutableObject) unmarschaller.unmarshal(reader);
    } catch (XMLStreamException e) {
      // Wraps the StAX failure, which happens for example when the input cannot be opened as XML.
      // The original cause is kept, so the method's only checked exception is JAXBException.
      throw new JAXBException(e);
    }
  }
  
}
