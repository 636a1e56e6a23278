/*
 * Makes a resource file downloadable over HTTP through DownloadServlet and returns the key needed
 * to fetch it. execute resolves the file with context.findResourceFile, converts timeout into a
 * Duration using timeUnit, and registers the file with that lifetime and the downloadOnce flag. If
 * the file cannot be found, a warning is logged and downloadKey stays "".
 */
package de.galvimex.starface.module.core.runtime.functions.net;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.servlets.DownloadServlet;

import java.io.File;
import java.time.Duration;

@Function(description = "Registers a file for a single download via HTTP. This file can be accessed via the URL http://[yourStarfaceDomain.tld]/download/[fileName]?key=[downloadKey] with \"yourStarfaceDomain.tld\" being the address of your STARFACE PBX, \"fileName\" being the file name proposed on download and \"downloadKey\" being the key returned by this function. The file will be accessible for the defined period of time or until it was downloaded once.")
public class RegisterForDownload implements IBaseExecutable
{

	@InputVar(label = "File", description = "File or filepath to copy file from", type = VariableType.FILE_RESOURCE)
	public String file;

	@InputVar(label = "Timeout", description = "Time this file should stay available for download", type = VariableType.NUMBER)
	public Integer timeout;

	/**
	 * These constants drive the switch expression in execute, which has no default branch. A new
	 * constant therefore needs its own case there, or the switch no longer compiles.
	 */
	public enum TimeUnit
	{
		Seconds, Minutes, Hours
	};

	@InputVar(label = "TimeUnit", description = "Time unit to be used for timeout", type = VariableType.STRING, valueByReferenceAllowed = false)
	public TimeUnit timeUnit = TimeUnit.Seconds;

	@InputVar(label = "Nonrecurring", description = "If set to 'false', the file can be downloaded multiple times", type = VariableType.BOOLEAN)
	public Boolean downloadOnce = true;

	@OutputVar(label = "downloadKey", description = "Key to use when downloading file", type = VariableType.STRING)
	public String downloadKey = "";

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception
	{
		File tmpFile = context.findResourceFile(file);
		if (tmpFile == null)
		{
			context.getLog().warn("No such file found \"" + file + "\"");
			return;
		}

		// timeout is a count in the chosen unit: 5 with Minutes gives Duration.ofMinutes(5), which
		// is 300 seconds.
		Duration time =switch(timeUnit)
		{
			case Seconds -> Duration.ofSeconds(timeout);
			case Minutes -> Duration.ofMinutes(timeout);
			case Hours -> Duration.ofHours(timeout);
		};

		// The key returned by the servlet replaces the empty default and is the only value written
		// on success.
		downloadKey = DownloadServlet.registerFileForDownload(tmpFile, time, downloadOnce, false, null);
	}
}
