/*
 * Registers an auto reply on an XMPP chat connection that runs another module function to produce
 * each answer. execute resolves the function by functionName through RuntimeEnvironmentImpl and
 * registers a listener with XmppChatMapper. For each incoming message, the listener writes the
 * message body into the function's input variable named inputVar in the local namespace and
 * invokes the function. It then sends the value of the output variable named outputVar back into
 * the same chat.
 */
package de.galvimex.starface.module.core.runtime.functions.chat;

import de.starface.com.xmpp.smack.XmppConnector;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.LoadedFunction;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

import java.util.List;

import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.EntityBareJid;

@Function(description = "Chat auto responder function. Activates an auto responder for an XMPP connection which listens to incoming messages and responds with a customized text.")
public class ChatAutoResponderWithFunction implements IBaseExecutable {

  @InputVar(label = "Chat connection", valueByValueAllowed = false, type = VariableType.CHAT_CONNECTION, description = "Established chat connection (from previous chat-connect function or from scope variable if chat connector is not in the same context)")
  public XmppConnector chatConnection;

  @InputVar(label = "Auto responder function", type = VariableType.STRING, description = "Function to call when an message arrives.")
  public String functionName = "";

  @InputVar(label = "Input variable", type = VariableType.STRING, description = "Name of input")
  public String inputVar = "";

  @InputVar(label = "Output variable", type = VariableType.STRING, description = "Name of output")
  public String outputVar = "";

  class MessageListener implements IncomingChatMessageListener {
    private final RuntimeEnvironmentImpl runtimeEnvironmentImpl;
    private final LoadedFunction loadedFunction;

    /**
     * Keeps the context only when it is a RuntimeEnvironmentImpl and stores null otherwise;
     * execute passes only such contexts, so the null branch is not reached through execute.
     */
    public MessageListener(IRuntimeEnvironment context, LoadedFunction loadedFunction) {
      if (context instanceof RuntimeEnvironmentImpl tRuntimeEnvironmentImpl) {
        this.runtimeEnvironmentImpl = tRuntimeEnvironmentImpl;
      } else {
        this.runtimeEnvironmentImpl = null;
      }
      this.loadedFunction = loadedFunction;
    }

    @Override
    public void newIncomingMessage(EntityBareJid from, Message message, Chat chat) {
      // Each message is handled on a new thread so the function call does not block delivery.
      // Handling is serialized per listener, since all messages share the same local namespace.
      new Thread(() -> {
        // If no function was resolved, loadedFunction is null, the thread ends at once and no
        // reply is sent.
        if (loadedFunction != null) {
          // Inside the lambda, this is still the MessageListener, because a lambda does not rebind
          // this, so the lock is held per listener and not per thread.
          synchronized (this) {
          List<Variable> inputVariables = ((de.galvimex.starface.module.core.model.Function) loadedFunction.getObject()).getInputVars();
          for (Variable variable : inputVariables) {
            // Names are compared exactly and case-sensitively. If no input variable is named
            // inputVar, the function runs with whatever value the namespace already holds from an
            // earlier message.
            if (inputVar.equals(variable.getName())) {
              String body = message.getBody();
              runtimeEnvironmentImpl.getLocalNamespace().setVariableValue(variable.getId(), body);
            }
          }
          try {
            // A failing function is logged and no reply is sent.
            loadedFunction.invoke(runtimeEnvironmentImpl);
          } catch (Exception e) {
            runtimeEnvironmentImpl.getLog().error("Could not invoke method", e);
            return;
          }
          List<Variable> outputVariables = ((de.galvimex.starface.module.core.model.Function) loadedFunction.getObject()).getOutputVars();
          for (Variable variable : outputVariables) {
            // Each output variable named outputVar produces one send. Its value is cast to String,
            // so a non-String value raises a ClassCastException, which the catch below logs.
            if (outputVar.equals(variable.getName())) {
              try {
                chat.send((String) runtimeEnvironmentImpl.getLocalNamespace().getVariableValue(variable.getId()));
              } catch (Exception e) {
                runtimeEnvironmentImpl.getLog().error("Cannot send message", e);
              }
            }
          }
          }
        }
      }).start();
    }
  }

  @Override
  public void execute(IRuntimeEnvironment context) throws Exception {
    // A context of any other type is ignored without a log entry, and no listener is registered.
    if (context instanceof RuntimeEnvironmentImpl) {
      RuntimeEnvironmentImpl tRuntimeEnvironmentImpl = (RuntimeEnvironmentImpl) context;
      MessageListener messageListener = new MessageListener(tRuntimeEnvironmentImpl, tRuntimeEnvironmentImpl.getLoadedModuleFunction(functionName));
      XmppChatMapper.addMessageListener(chatConnection, messageListener);
    }
  }

}
