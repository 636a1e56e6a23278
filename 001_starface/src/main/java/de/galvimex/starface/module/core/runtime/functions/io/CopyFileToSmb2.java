/*
 * Exposes the SMB copy under the function name CopyFileToSmb while delegating all work to a
 * CopyFileToSmb3 instance. execute copies each of the seven input fields onto the collaborator,
 * runs it with the same runtime context and copies its success flag back; an exception from the
 * collaborator propagates and leaves success at its previous value.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(name = "CopyFileToSmb", description = "Copies a file or an entire directory to an SMB/Windows share.")
public class CopyFileToSmb2 extends FileFunction {

    @InputVar(label = "Server", description = "The SMB/Windows host.")
    public String host;

    @InputVar(label = "Share", description = "The name of SMB/Windows share.")
    public String share;

    @InputVar(label = "Destination folder", description = "Path to destination folder on SMB/Windows share. The folder will"
                                                          + " be created if it does not exist.")
    public String destDir = "";

    @InputVar(label = "User", description = "The account name (should not include domain name) to access the SMB/Windows"
                                            + " share. User and password will be ignored if left empty.")
    public String user;

    @InputVar(label = "Password", description = "The password to access the SMB/Windows share. User and password will be "
                                                + "ignored if left empty.")
    public String pass;

    @InputVar(label = "Workgroup / domain", description = "Either Windows workgroup or Windows domain.")
    public String workgroup = "";

    @InputVar(label = "File / directory", description = "File or directory to copy.", type = VariableType.FILE_RESOURCE)
    public String file;

    @OutputVar(label = "Success", description = "Whether the operation was successful.")
    public boolean success;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // A fresh collaborator per run, so no state carries over between executions.
        final CopyFileToSmb3 smb3 = createCollaborator();

        smb3.host = this.host;
        smb3.share = this.share;
        smb3.destDir = this.destDir;
        smb3.user = this.user;
        smb3.pass = this.pass;
        smb3.workgroup = this.workgroup;
        smb3.file = this.file;

        // The inputs must be assigned before this call, since the collaborator reads them during
        // execute.
        smb3.execute(context);
        success = smb3.success;
    }

    /**
     * Package-private so a subclass in this package can supply a different collaborator.
     */
    CopyFileToSmb3 createCollaborator() {
        return new CopyFileToSmb3();
    }

}
