/*
 * Copies a local file or directory onto an SMB share. It mounts the share, resolves a destination
 * folder inside the mount point, and runs a system copy script through sudo. execute trims every
 * input, then returns early with only a log entry when the host is blank, the source is missing or
 * mounting yields no mount point. It then creates the target folder if needed and stores the
 * script's outcome in success. Once mounting has succeeded, the finally block unmounts the share,
 * so a failure between mount and copy still releases it.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.db.helpers.Defaults;
import de.galvimex.starface.db.helpers.runtime.ExecutionResult;
import de.galvimex.starface.db.helpers.runtime.ProcessExecutor;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.SmbClient;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

/**
 * The SMB Server has to be mounted to the STARFACE defined folder. As target path, the path of the
 * mounted drive + destination directory must be used.
 */
@Function(name = "CopyFileToSmbWithSecurity",
description = "Copies a file or an entire directory to an SMB/Windows share.")
public class CopyFileToSmb3 extends FileFunction
{

    /**
     * Name of the copy script; fetchScript turns it into an absolute system script path.
     */
    private static final String COPY2SMB_MNT = "copy2smb_mnt.sh";
    /**
     * The command line starts with this program, and the script path becomes its first argument,
     * so the script runs through sudo.
     */
    private static final String SUDO_CMD = "sudo";

    // Securitytypes. Others are not allowed
    public static enum SECURITY {

        /**
         * Each constant's name() is passed unchanged to SmbClient.mount as the security option, so
         * renaming a constant changes the option sent.
         */
        ntlmsspi, ntlmssp, ntlmv2i, ntlmv2, ntlmi, ntlm, krb5i, krb5, none
    }

    @InputVar(label = "Server",
    description = "The SMB/Windows host.")
    public String host;

    @InputVar(label = "Share",
    description = "The name of SMB/Windows share.")
    public String share;

    @InputVar(label = "Destination folder",
    description = "Path to destination folder on the SMB/Windows share. The folder will be created if it does not exist.")
    public String destDir = "";

    @InputVar(label = "User",
    description = "The account name (must not include domain name) to access the SMB/Windows share."
    + " User and password will be ignored if left empty.")
    public String user;

    @InputVar(label = "Password",
    description = "The password to access the SMB/Windows share."
    + " User and password will be ignored if left empty.")
    public String pass;

    @InputVar(label = "Workgroup / domain",
    description = "Either Windows workgroup or Windows domain.")
    public String workgroup = "";

    @InputVar(label = "File / directory",
    description = "File or directory to copy.",
    type = VariableType.FILE_RESOURCE)
    public String file;

    @InputVar(label = "Security ",
    description = "Security setting for SMB. Default is ntlmssp.", valueByReferenceAllowed = false)
    public SECURITY smbsecurity = SECURITY.ntlmssp;

    @OutputVar(label = "Success",
    description = "Whether the operation was successful.",
    type = VariableType.BOOLEAN)
    public boolean success;

    @Override
    public void execute( IRuntimeEnvironment context ) throws Exception
    {
        Logger log = context.getLog();

        // trimToEmpty turns null inputs into empty strings, so later blank checks and string
        // building never see null.
        host = StringUtils.trimToEmpty( host );
        share = StringUtils.trimToEmpty( share );
        destDir = StringUtils.trimToEmpty( destDir );
        user = StringUtils.trimToEmpty( user );
        pass = StringUtils.trimToEmpty( pass );
        workgroup = StringUtils.trimToEmpty( workgroup );
        file = StringUtils.trimToEmpty( file );

        if (StringUtils.isBlank( host ))
        {
            log.warn( "Host is empty" );
            return;
        }

        // An empty file input makes createFilePath return a random, not yet existing path under
        // the instance data dir, so the exists check below rejects it.
        File sourceFile = createFilePath( context, file );
        if (sourceFile == null || !sourceFile.exists())
        {
            log.warn( "Source does not exists: " + sourceFile );
            return;
        }

        if (smbsecurity == null)
        {
            smbsecurity = SECURITY.ntlmssp;
            log.warn( "Security option was set to null. Setting security to " + smbsecurity + " (default)." );
        }

        // Mounting happens only after all input checks pass, so the early returns above never
        // leave a mount behind.
        File mountPoint = mountSmbClient( context );
        if (mountPoint == null)
        {
            log.error( "Mount dir file is null!" );
            return;
        }

        try
        {
            // A destination such as "../other" makes getFinalDestination throw
            // IllegalArgumentException; the outer catch logs it and the finally block still
            // unmounts.
            File targetDirectory = getFinalDestination( mountPoint, destDir );

            // Check if folder exists and is a directory. Create it if it doesn't
            if (!targetDirectory.exists() || !targetDirectory.isDirectory())
            {
                try
                {
                    forceMkdir( targetDirectory );
                } catch (IOException e)
                {
                    log.error( "Could not create target directory! " + e.getMessage(), e );

                    // Rethrown to the outer catch, which logs it again; success is never assigned
                    // on this path.
                    throw e;
                }
            }

            log.debug( "Copying '" + sourceFile + "' to mounted target directory '" + targetDirectory + "'" );
            // copy2smb_mnt_folder throws IllegalArgumentException when the script, source or
            // target is missing, and that also lands in the outer catch.
            success = copy2smb_mnt_folder( sourceFile, targetDirectory );

            if (success)
            {
                log.debug( "Copying was successful." );
            } else
            {
                log.debug( "Copying failed." );
            }

        } catch (Exception ex)
        {
            // Exceptions are logged and not propagated, so callers learn of a failure only through
            // success.
            log.error( "Copying of " + file + " failed: " + ex.getMessage(), ex );
        } finally
        {
            // The boolean returned by the unmount is not checked.
            umountSmbClient( mountPoint, log );
        }
    }

    /*
     * Copies the source to the mounted directory by running the copy script with sudo.
     * The script gets the source and the target directory (full path including
     * mount folder) as arguments. Returns true if the script exited with 0.
     */
    private boolean copy2smb_mnt_folder( File sourceFile, File targetDir )
    {
        CommandLine cl = newCommandLine( SUDO_CMD );
        File copy2smbMntScript = fetchScript( COPY2SMB_MNT );
        // These checks throw before any process starts, so the outer catch in execute logs the
        // reason.
        if (!copy2smbMntScript.exists()) {
            throw new IllegalArgumentException( "Script for copying file does not exist" );
        }
        if (!sourceFile.exists()) {
            throw new IllegalArgumentException( "The source file or -directory does not exist" );
        }
        if (!targetDir.exists() || !targetDir.isDirectory()) {
            throw new IllegalArgumentException( "The target directory does not exist or is not a directory" );
        }
        // Create command execution!
        cl.addArgument( copy2smbMntScript.getAbsolutePath() );
        // Arguments follow the script path in the order source then target, both as absolute
        // paths.
        cl.addArgument( sourceFile.getAbsolutePath() );
        cl.addArgument( targetDir.getAbsolutePath() );

        ExecutionResult executionResult = executeCommandQuietly( cl );
        // Only the exit code decides the result; exit code 0 is success, and the process output is
        // not inspected.
        return executionResult.getExitCode() == 0;

    }

    /*
     * Mounts the share for this module instance and returns the mount point,
     * or null if mounting failed.
     */
    File mountSmbClient( IRuntimeEnvironment context )
    {
        // For example, workgroup "OFFICE" with user "backup" gives "OFFICE/backup", and a blank
        // workgroup sends the bare user name.
        String userName = StringUtils.isNotBlank( workgroup ) ? workgroup + "/" + user : user;

        // The module instance id is handed to SmbClient.mount together with the connection data
        // and the security option name.
        String instanceId = context.getInvocationInfo().getModuleInstance().getId();

        return SmbClient.mount( instanceId, host, share, userName, pass, smbsecurity.name(), context.getLog() );
    }

    /*
     * Unmounts the share mounted at the given mount point.
     */
    boolean umountSmbClient( File mountPoint, Logger log )
    {
        return SmbClient.unmount( mountPoint, log );
    }

    /**
     * Wraps FileUtils.forceMkdir, which also creates missing parents and throws IOException if the
     * directory cannot be created.
     */
    void forceMkdir( File targetPath ) throws IOException
    {
        FileUtils.forceMkdir( targetPath );
    }

    CommandLine newCommandLine( String sudoCmd )
    {
        return new CommandLine( sudoCmd );
    }

    ExecutionResult executeCommandQuietly( CommandLine cl )
    {
        return ProcessExecutor.executeCommandQuietly( cl, null, null );
    }

    File fetchScript( String copy2smbMntScript )
    {
        // Resolves the name through Defaults.getAbsolutePathForSystemScript; the returned file may
        // not exist, which copy2smb_mnt_folder checks.
        return new File( Defaults.getAbsolutePathForSystemScript( copy2smbMntScript ) );
    }

    /**
     * Both paths are made absolute and normalized before comparison, so ".." segments are
     * resolved; with mount "/mnt/m1", "a/../b" gives "/mnt/m1/b" and passes, while "../etc" gives
     * "/mnt/etc" and throws. Path.startsWith compares whole name elements, so "/mnt/m10" does not
     * count as being inside "/mnt/m1".
     */
    File getFinalDestination( File mountDirFile, String destination )
    {
        File finalDestination = new File( mountDirFile, destination );
        java.nio.file.Path base = mountDirFile.toPath().toAbsolutePath().normalize();
        java.nio.file.Path target = finalDestination.toPath().toAbsolutePath().normalize();
        if (!target.startsWith( base ))
        {
            throw new IllegalArgumentException( "Destination folder is outside of the mounted share: " + destination );
        }
        // The un-normalized File is returned, so the logged path and the script argument may still
        // contain ".." segments.
        return finalDestination;
    }
}
