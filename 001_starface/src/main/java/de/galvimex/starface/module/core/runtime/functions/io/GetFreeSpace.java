/*
 * Reads the free bytes of the file system mounted at "/" and converts them to the unit named in
 * returnIn. An exception while reading logs an error and leaves freeSpace at -1.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;

@Function(description = "Returns the remaining free space on the main STARFACE logical volume. -1 is returned in case of an error.")
public class GetFreeSpace extends FileFunction
{
    @InputVar(label = "Return in",
              description = "Determines the type of the returned value."
                            + " Accepted values are: 'kilobytes', 'megabytes', 'gigabytes' and 'terabytes'."
                            + " The default value is 'kilobytes'.",
              possibleValues =
              { "kilobytes", "megabytes", "gigabytes", "terabytes" })
    public String returnIn = "kilobytes";

    @OutputVar(label = "Free space",
               description = "The free space on the main STARFACE logical volume."
                             + " Will be -1 in case of an error.")
    public double freeSpace = -1;

    @Override
    public void execute( IRuntimeEnvironment context ) throws Exception
    {
        // Only the root file system is measured, whatever path the module works with.
        String rootPath = "/";

        try
        {
            // return the remaining free space in kilobytes
            freeSpace = (new File( rootPath ).getFreeSpace() / 1024d);
        } catch (Exception e)
        {
            context.getLog().error( "Cannot determine free space", e );
            return;
        }

        // Each unit step divides by 1024; for example, 5368709120 free bytes give 5242880
        // kilobytes, 5120 megabytes or 5 gigabytes. Any other value of returnIn, including an
        // unknown one, leaves the result in kilobytes.
        if (returnIn.equals( "megabytes" ))
        {
            freeSpace /= 1024d;
        } else if (returnIn.equals( "gigabytes" ))
        {
            freeSpace = freeSpace / 1024d / 1024d;
        } else if (returnIn.equals( "terabytes" ))
        {
            freeSpace = freeSpace / 1024d / 1024d / 1024d;
        }
    }
}
