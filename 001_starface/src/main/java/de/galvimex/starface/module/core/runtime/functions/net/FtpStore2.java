/*
 * Uploads a list of local files and directories to an FTP server through AdvancedFTPClient,
 * registered under the function name "FtpStore". execute first validates all sources with
 * checkAndConvertSources. It then builds the client from the host, credentials, safe-transfer
 * flag, working directory and runtime log, connects, and stores the entries in list order,
 * stopping at the first one that fails. successful becomes true only after a successful connect
 * and after every entry has been stored. checkAndConvertSources reads the context field, which
 * execute assigns before calling it.
 */
package de.galvimex.starface.module.core.runtime.functions.net;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.io.FileFunction;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Function(name = "FtpStore", description = "Stores a list of local files and directories on an FTP server.")
public class FtpStore2 extends FileFunction
{

	@InputVar(label = "Host", description = "IP address or DNS name of the FTP server.")
	public String ftpHost;

	@InputVar(label = "User name", description = "Name of the FTP user if the host requires authentication.")
	public String username;

	@InputVar(label = "Password", description = "Password of the FTP user if the host requires authentication.")
	public String password;

	@InputVar(label = "Source", type=VariableType.FILE_RESOURCE, description = "List of files and directories to transfer to the FTP Server. If an entry is a directory, then all its subdirectories and files are included.")
	public List<String> source;
	
	@InputVar(label = "Working directory", type=VariableType.FILE_RESOURCE, description = "Optional directory on the FTP Server to use as working directory to store the source in. If blank, the root directory of the server will be used.")
	public String initialWorkingDirectory;

	@InputVar(label = "Safe transfer", description = "If enabled, the FTP client will transfer the source with alternative names and then rename them after the transfer as a sign of finished transfer for anyone who might expect the files.")
	public boolean useSafeTransfer;

	@OutputVar(label = "Success", description = "True if the source was successfully stored on the remote location.")
	public boolean successful;
	
	/**
	 * Holds the environment of the current execute call so checkAndConvertSources can log and
	 * resolve paths without taking it as a parameter.
	 */
	private IRuntimeEnvironment context;
	
	@Override
	public void execute(IRuntimeEnvironment context) throws Exception
	{
		long start = System.currentTimeMillis();
		this.context = context;
		// Check if sources are valid and convert them to a simple file list
		List<File> sourcesToStore = checkAndConvertSources();
		// null means validation failed, and the helper has already logged the reason. An empty
		// source list passes as an empty list, so successful becomes true as soon as connect
		// succeeds.
		if (sourcesToStore == null)
		{
			context.getLog().error("Insufficient sources!!!");
			// This return happens before the try block, so no cleanup or timing log runs.
			return;
		}
		// Initialize the advanced ftp client
		AdvancedFTPClient client = null;
		try
		{
			client = new AdvancedFTPClient(this.ftpHost, this.username, this.password, this.useSafeTransfer, this.initialWorkingDirectory, context.getLog());
			
			// Connect to the FTP Server; a refused connection, login or directory change ends
			// here with successful false.
			if (!client.connect())
			{
				// The finally block still runs and logs the error timing message, because
				// successful is not assigned on this path.
				return;
			}

			boolean allStored = true;
			for (File sourceEntry : sourcesToStore)
			{
				// Store the source
				if (!client.storeSource(sourceEntry))
				{
					allStored = false;
					// The remaining entries are not attempted, and successful is false even when
					// earlier entries were already stored.
					break;
				}
			}
			this.successful = allStored;
		}
		catch (IOException e)
		{
			// Covers IOExceptions from the constructor, connect and storeSource; successful is not
			// assigned on this path.
			context.getLog().error("Transfer failed: " + e.getMessage(), e);
		}
		finally
		{
			// client stays null when the constructor itself threw, in which case there is nothing
			// to close.
			if(client != null)
			{
				try
				{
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
			
			// Converts elapsed milliseconds to minutes, for example 90000 ms gives 1.5.
			double timeRequired = (System.currentTimeMillis() - start) / 60000.0;
			if(this.successful)
				context.getLog().debug("File transfer took: "+ timeRequired + " minutes and completed successfully.");
			else
				context.getLog().error("File transfer took: "+ timeRequired + " minutes and did not completed suxxessfully.");
		}
	}
	
	
	/**
	 * Resolves each source entry with createFilePath and returns the files in input order. It
	 * returns null on the first null, blank, missing or unreadable entry and discards any entries
	 * already checked.
	 */
	private List<File> checkAndConvertSources() throws Exception
	{
		List<File> sourcesEntries = new LinkedList<>();
		
		if (this.source == null)
		{
			this.context.getLog().error("Source list is not set.");
			return null;
		}
		
		for (String sourceEntry : this.source)
		{
			// Reject blank source entries
			if (StringUtils.isBlank(sourceEntry))
			{
				this.context.getLog().error("Source entry cannot be blank: " + sourceEntry);
				return null;
			}
			// Check if the source file/folder exists.
			File temp = this.createFilePath(context, sourceEntry);
			if (!temp.exists())
			{
				this.context.getLog().error("Source entry does not exist on the file system: " + sourceEntry);
				return null;
			}
			// Check if the source file/folder is readable.
			if (!temp.canRead())
			{
				this.context.getLog().error("Cannot read from Source entry: " + sourceEntry);
				return null;
			}
			// Everything is fine - convert the source entry to a file path not just a text and add it to the result list
			sourcesEntries.add(temp);
		}
		
		return sourcesEntries;
	}
	
}
