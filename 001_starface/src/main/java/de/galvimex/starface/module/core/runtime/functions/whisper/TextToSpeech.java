/*
 * Produces a sound file from text. A business object synthesizes speech into a file, which is
 * moved into the instance data directory under a random name. The external sox tool then converts
 * that copy into the caller-named file, and the temporary copy is deleted. The output field holds
 * the final absolute path, or an empty string when synthesis returned nothing. The input fields
 * must be set before execute runs.
 */
package de.galvimex.starface.module.core.runtime.functions.whisper;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Function(description="Local Whisper Service to convert text-to-speech. [hosted in EU]", name="Text-to-speech local")
public class TextToSpeech implements IBaseExecutable {
	
	private static final Logger log = LogManager.getLogger(TextToSpeech.class);
	
	@InputVar(label="Text", description="The text to create a sound file.")
	public String text;
	
	@InputVar(label="Speaker", description="The voice of the speaker.", possibleValues = {"male-1", "female-1"})
	public String voice;
	
	@InputVar(label="Filename", description="The name of the file.")
	public String fileName = "";


	@OutputVar(type=VariableType.ASTERISK_SOUND_FILE, label="Recorded conversation", description="The recorded file in the specified format.")
	public String file;
	
	public  TextToSpeech() {
		super();
	}

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		
		var mbo = StarfaceComponentProvider.getInstance().fetch(ModuleBusinessObject.class);
		File fileCreated = mbo.localWhisperTextToSpeech(text, voice);
		
		// A null or missing result skips storage and conversion and blanks file.
		if(fileCreated != null && fileCreated.exists()) {
			
			// The directory may not exist on first use, and both the rename and the sox output
			// need it to be present.
			if(!context.getInstanceDataDir().exists()) {
				context.getInstanceDataDir().mkdirs();
			}
			
			// The random name keeps the intermediate file apart from the caller-chosen output
			// file, even if the caller picks the same base name.
			File moduleFolderFile = new File(context.getInstanceDataDir(), UUID.randomUUID() + ".wav");
			if(!fileCreated.renameTo(moduleFolderFile)) {
				log.error("file {} couldn't be renamed to {}", fileCreated.getAbsolutePath(), moduleFolderFile.getAbsolutePath());
				throw new IOException("File " + fileCreated.getAbsolutePath() + " couldn't be renamed to " + moduleFolderFile.getAbsolutePath());
			}
			
			File outputFile = new File(context.getInstanceDataDir(), fileName + ".wav");
			// A name such as "../x" resolves outside the data directory and is rejected before any
			// conversion runs.
			if(!isInsideDir(context.getInstanceDataDir(), outputFile)) {
				throw new IOException("Invalid file name: " + fileName);
			}
			
			this.file = outputFile.getAbsolutePath();
			
			// Convert to mono, 8 kHz
			final String[] toExecute = new String[] {"sox", moduleFolderFile.getAbsolutePath(), "-c1", "-r8000", outputFile.getAbsolutePath()};
			final Process proc = Runtime.getRuntime().exec(toExecute);
			final int exitCode = proc.waitFor();
			// The intermediate file is removed whether sox succeeded or not; a failed delete is
			// only logged.
			if(!moduleFolderFile.delete()) {
				log.warn("file {} couldn't be deleted", moduleFolderFile.getAbsolutePath());
			}
			if(exitCode != 0) {
				throw new IOException("sox exited with code " + exitCode);
			}
		} else {
			this.file = "";
		}
	}
	
	/**
	 * Canonical paths resolve ".." segments and symbolic links before the prefix test.
	 * Path.startsWith compares whole name elements, so /data/ab does not count as inside /data/a.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
	}
}
