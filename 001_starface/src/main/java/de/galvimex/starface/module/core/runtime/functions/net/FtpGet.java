/*
 * Downloads one file from an FTP server into a local file and reports its absolute path and a
 * success flag. execute connects, checks the server's greeting reply, switches to passive mode,
 * logs in and selects binary transfer. It then streams the remote file into a
 * TransactionalFileOutputStream, which is closed on success and aborted on a failed retrieve or an
 * IOException. Failed connect, login or retrieve steps are logged as warnings and leave successful
 * false. Logout and disconnect run in the finally block even after an early return, and their
 * errors are ignored.
 */
package de.galvimex.starface.module.core.runtime.functions.net;

import de.galvimex.commons.io.TransactionalFileOutputStream;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.io.FileFunction;

import java.io.File;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

@Function(description = "Fetches a file via FTP from an external server.")
public class FtpGet extends FileFunction
{

	@InputVar(label = "Host", description = "IP address or DNS name of the FTP server.")
	public String ftpHost;

	@InputVar(label = "User name", description = "Name of the FTP user if the host requires authentication.")
	public String username;

	@InputVar(label = "Password", description = "Password of the FTP user if the host requires authentication.")
	public String password;

	@InputVar(label = "File path", description = "Path to the file on the FTP server.")
	public String fileOnFtpServer;

	@OutputVar(label = "File", description = "The retrieved file.")
	public String readedFile;

	@OutputVar(label = "Success", description = "True if the file was successfully received.")
	public boolean successful;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception
	{
		FTPClient client = new FTPClient();
		try
		{
			client.connect(ftpHost);
			// connect only opens the control connection, so the greeting code has to be checked
			// separately; a reply outside the 2xx range ends the call here.
			int reply = client.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply))
			{
				context.getLog().warn(client.getReplyString());
				return;
			}
			// In passive mode the client opens the data connection to a port that the server
			// announces.
			client.enterLocalPassiveMode();

			// Logging in a user
			if (!client.login(username, password))
			{
				context.getLog().warn(client.getReplyString());
				return;
			}
			// Setting binary file type to be transferred
			client.setFileType(FTPClient.BINARY_FILE_TYPE);
			
			File targetFile = this.createFilePath(context, "");
			TransactionalFileOutputStream out = new TransactionalFileOutputStream(targetFile);
			try
			{
				// Retrieving file from the server
				if (!client.retrieveFile(fileOnFtpServer, out))
				{
					context.getLog().warn(client.getReplyString());
					// The stream is aborted here instead of closed, and readedFile stays unset.
					out.abort();
					return;
				}
				// The stream is closed before the path is published, so the written data is
				// flushed by the time readedFile is set.
				out.close();
				
				this.readedFile = targetFile.getAbsolutePath();
				this.successful = true;
			}
			catch(IOException ex)
			{
				out.abort();
				// The exception is rethrown to the outer catch, which logs it, so IOExceptions
				// never leave execute.
				throw ex;
			}
		}
		catch (IOException e)
		{
			// Only IOException is caught here; any other exception propagates to the caller once
			// the finally block has run.
			context.getLog().warn("Operation failed.", e);
		}
		finally
		{
			try
			{
				// logout can fail when the connection or login never succeeded; it is ignored so
				// that disconnect still runs.
				client.logout();
			}
			catch (IOException e)
			{
			}
			try
			{
				client.disconnect();
			}
			catch (IOException e)
			{
			}
		}
	}

}
