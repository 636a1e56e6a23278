/*
 * Transcribes a recorded sound file and stores the returned text in the text output. It passes the
 * file, the API key, a spelling prompt and a sampling temperature to the module business object's
 * OpenAI speech-to-text call.
 */
package de.galvimex.starface.module.core.runtime.functions.openai;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;
import java.math.BigDecimal;

@Function(description = "OpenAI Service to convert speech-to-text. [hosted in US]", name = "Speech-to-text OpenAI")
public class SpeechToText implements IBaseExecutable {
    
    @InputVar(type = VariableType.ASTERISK_SOUND_FILE, label = "Recorded conversation", description = "The recorded file in the specified format (max 25mb).")
    public String fileName;

    @InputVar(label = "ApiKey", description = "Your OpenAI API key.")
    public String apiKey = "";

    @InputVar(label = "Prompt", description = "The comma-separated words to provide a dictionary of correct spellings.")
    public String prompt = "";

    /**
     * Held as text and parsed into a BigDecimal at execution, so "0.5" becomes 0.5. A non-numeric
     * value makes the BigDecimal constructor throw NumberFormatException before any request is
     * sent.
     */
    @InputVar(label = "Temperature", description = "Sampling temperature between 0.0 and 1.0 (deterministic to random).")
    public String temperature = "0.5";


    @OutputVar(label = "Text", description = "The transcription of the spoken content.")
    public String text;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception
    {
        ModuleBusinessObject mbo = StarfaceComponentProvider.getInstance().fetch(ModuleBusinessObject.class);
        // The file name is wrapped in a File as given, with no existence check in this method.
        this.text = mbo.openAiSpeechToText(new File(fileName), apiKey, prompt, new BigDecimal(temperature));
    }

}
