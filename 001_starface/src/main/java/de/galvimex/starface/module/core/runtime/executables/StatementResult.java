/*
 * Carries a statement's outcome: a result code that tells containers whether to continue, break or
 * return, and an optional parameter.
 */
package de.galvimex.starface.module.core.runtime.executables;

/**
 * Result container for {@link de.galvimex.starface.module.core.model.Statement}s
 *
 */
public class StatementResult
{
    /**
     * Each code holds a resource key for a display label; getName returns the plain constant name.
     */
    public enum ResultCode
    {
        OK("jsp.module.core.executables.ok"),
        BREAK("jsp.module.core.executables.break"),
        CONTINUE("jsp.module.core.executables.continue"),
        RETURN("jsp.module.core.executables.return");

        private final String resourceKey;

        public String getName()
        {
            return this.name();
        }

        ResultCode(String name)
        {
            this.resourceKey = name;
        }

        public String getResourceKey()
        {
            return this.resourceKey;
        }
    }

    private Object param;
    /**
     * OK is only an initializer here, because the sole constructor always overwrites it.
     */
    private ResultCode resultCode = ResultCode.OK;

    public StatementResult(Object param, ResultCode resultCode)
    {
        this.param = param;
        this.resultCode = resultCode;
    }

    public Object getParam()
    {
        return param;
    }

    public ResultCode getResultCode()
    {
        return resultCode;
    }
}
