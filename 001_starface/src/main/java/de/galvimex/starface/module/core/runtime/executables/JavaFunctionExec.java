/*
 * Runs a function statement backed by a Java class. Each execution creates a fresh instance,
 * copies each input variable's value into the declared field of the same name (converted to the
 * field's type), and may then stop before execute on a channel-access or basic-error check. After
 * execute, each output variable is read back from its same-named field into the local namespace.
 * Every path returns null, so this statement never signals break or return to its container;
 * failures surface only as exceptions.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.starface.ch.processing.routing.api.CallRoutingApi;
import de.starface.ch.support.SupportLog;
import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.dataType.NumberType;
import de.galvimex.starface.module.core.model.dataType.StringType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IJavaExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;
import de.galvimex.starface.module.core.runtime.functions.callHandling.call.Hangup;
import de.galvimex.starface.module.core.runtime.functions.callHandling.uci.HangupCall;
import de.galvimex.starface.module.core.runtime.functions.system.ExecuteAsRoot;

import java.lang.reflect.Field;

public final class JavaFunctionExec extends BaseExec<Function>
{
    /**
     * Class instantiated on every execution through its public no-argument constructor; its
     * declared field names are matched against the function's variable names.
     */
    private Class<? extends IJavaExecutable<? extends IRuntimeEnvironment>> execClass;

    public JavaFunctionExec(ContainerExec<? extends ExecutableContainer> parent, Function definition,
        Class<? extends IJavaExecutable<? extends IRuntimeEnvironment>> clazz) throws SyntaxErrorException
    {
        super(parent, definition);
        this.execClass = clazz;
    }

    @Override
    protected boolean debuggable()
    {
        return false;
    }

    @Override
    public StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception
    {
        // A new instance per run keeps field values from one execution out of the next.
        IJavaExecutable exec = (IJavaExecutable)execClass.getConstructor().newInstance();
        for (Variable inputVar : getDefinition().getInputVars())
        {
            Field field = null;
            try
            {
                // getDeclaredField sees only fields declared on the class itself, not inherited
                // ones, so an input without a matching own field is skipped without error.
                field = execClass.getDeclaredField(inputVar.getName());
            }
            catch (NoSuchFieldException e)
            {
                continue;
            }
            Object value = context.getLocalNamespace().getVariableValue(inputVar.getId());
            if (value == null)
            {
                continue;
            }

            // Enum fields take the value's string form as a constant name, so the text "ACTIVE"
            // becomes the constant ACTIVE; an unknown name is logged at debug level and the field
            // keeps its constructor value.
            if (Enum.class.isAssignableFrom(field.getType()))
            {
                String enumName = StringType.toString(value);
                try
                {
                    value = Enum.valueOf((Class<Enum>)field.getType(), enumName);
                }
                catch (Exception e)
                {
                    context.getLog()
                        .debug("Illegal value for input variable: " + inputVar.getName() + " Value: '" + enumName + "'");
                    continue;
                }
            }
            else
            {
                VariableType type = VariableType.getType(field.getType());
                value = type.cast(value);
                // Number fields are narrowed to the field's own class, because Field.set rejects,
                // for example, a Double for an int field with an IllegalArgumentException.
                if (type.getDataType() instanceof NumberType)
                {
                    value = NumberType.castToSubclass((Number)value, (Class<Number>)field.getType());
                }
            }
            field.setAccessible(true);
            field.set(exec, value);
        }

        // The caller channel is recorded with the waiting AGI thread before the access check
        // below, so this happens even when access is then refused.
        if (exec instanceof Hangup || exec instanceof HangupCall)
        {
            final String callerChannelName = context.getCallerChannelName();
            if (callerChannelName != null && context.getWaitingAgiThread() != null)
            {
                context.getWaitingAgiThread().addHangupsOnChannel(callerChannelName);
            }
        }

        // AGI functions run only when the module's access token grants access to the caller
        // channel; on refusal the waiting AGI thread, if any, is told, and the function is skipped
        // with its outputs untouched.
        if (exec instanceof IAGIJavaExecutable && null != context.getCallerChannelName())
        {
            CallRoutingApi callRoutingApi = context.provider().fetch(CallRoutingApi.class);
            boolean access = callRoutingApi.hasModuleAccessToChannel(context.getCallerChannelName(), context.getModuleAccessToken());

            if (!access)
            {
                if (context.getWaitingAgiThread() != null)
                {
                    context.getWaitingAgiThread().setAccessToCall(false);
                }

                return null;
            }
            
        }
        
        if (exec instanceof ExecuteAsRoot)
        {
            // execution of ExecuteAsRoot is not permitted if basic errors are set
            if (!context.getModuleBasicErrorList().isEmpty())
            {
                // The refusal is written to the support log against the caller channel, and the
                // statement returns without executing.
                SupportLog supportLog = StarfaceComponentProvider.getInstance().fetch(SupportLog.class);
                supportLog.writeLogEntryError("----",
                        "ExecuteAsRoot function is disabled", getLogChannelFromContext(context));
                return null;
            }
        }

        // The call is marked as modified only after every check above has passed.
        noteCallModifications(context);

        exec.execute(context);

        // Outputs are copied back only after execute returns normally; an exception from execute
        // leaves them unwritten.
        for (Variable outputVar : getDefinition().getOutputVars())
        {
            Field field;
            try
            {
                field = execClass.getDeclaredField(outputVar.getName());
            }
            catch (NoSuchFieldException e)
            {
                continue;
            }
            field.setAccessible(true);
            // An output is defined on its first write and overwritten on later ones, so the
            // function can run repeatedly in one namespace.
            if (!context.getLocalNamespace().hasVariable(outputVar.getId()))
            {
                context.getLocalNamespace().defineVariable(outputVar.getId(), field.get(exec));
            }
            else
            {
                context.getLocalNamespace().setVariableValue(outputVar.getId(), field.get(exec));
            }
        }
        return null;
    }

    private void noteCallModifications(RuntimeEnvironmentImpl context)
    {
        // Only classes carrying this runtime annotation with modifiesCalls set mark the call as
        // modified and get a debug log entry.
        de.galvimex.starface.module.core.runtime.annotations.Function annotation = execClass
            .getAnnotation(de.galvimex.starface.module.core.runtime.annotations.Function.class);

        if (annotation != null && annotation.modifiesCalls())
        {
            context.setCallModified();
            logFunctionExecution(context);
        }
    }

    private void logFunctionExecution(RuntimeEnvironmentImpl context)
    {
        SupportLog supportLog = StarfaceComponentProvider.getInstance().fetch(SupportLog.class);
        supportLog.writeLogEntryDebug("----",
            "Execute function \"" + execClass.getSimpleName() + "\" in module \""
                + context.getInvocationInfo().getModuleInstance().getName() + "\"",
            getLogChannelFromContext(context));
    }

    /**
     * Gives the support log an empty channel name instead of null when there is no caller channel.
     */
    private String getLogChannelFromContext(RuntimeEnvironmentImpl context)
    {
        return context.getCallerChannelName() == null ? "" : context.getCallerChannelName();
    }

}
