/*
 * Exposes a transcription step. The runtime fills the annotated input fields, calls execute, then
 * reads the output field. The speech-to-text work itself is handed to a business object fetched
 * from the component provider.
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

@Function(description="Local Whisper Service to convert speech-to-text. [hosted in EU]", name="Speech-to-text local")
public class SpeechToText implements IBaseExecutable {
	
	@InputVar(type=VariableType.ASTERISK_SOUND_FILE, label="Recorded conversation", description="The recorded file in the specified format.")
	public String fileName;
	
	/**
	 * The language is fixed to German and has no input annotation, so a caller cannot change it.
	 */
	private String lang = "de";
	
	@InputVar(label="Model", description="The model to use for transcription.", possibleValues={"large-v3", "large-v2", "medium", "base", "small", "tiny"})
	public String model;
	
	@OutputVar(label="Text", description="The text of the spoken content.")
	public String text;
	
	
	public  SpeechToText() {
		super();
	}

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		
		var mbo = StarfaceComponentProvider.getInstance().fetch(ModuleBusinessObject.class);
		// The input value is wrapped directly in a File, and the returned transcript replaces any
		// earlier value of text.
		text = mbo.localWhisperSpeechToText(new File(fileName), lang, model);
	}
	
}
