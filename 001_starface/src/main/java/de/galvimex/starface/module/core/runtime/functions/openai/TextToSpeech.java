/*
 * Turns text into a wav sound file in the instance data directory. The business object's OpenAI
 * text-to-speech call produces an mp3, which is moved under a random UUID name into that
 * directory. The external sox tool then converts it to a wav named after fileName. The file output
 * holds the absolute wav path on success and an empty string when generation, the move or the
 * conversion fails. The intermediate mp3 is deleted after sox finishes.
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
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Function(description = "OpenAI Service to convert text-to-speech. [hosted in US]", name = "Text-to-speech OpenAI")
public class TextToSpeech implements IBaseExecutable {

    protected final Logger log = LogManager.getLogger(getClass());

    @InputVar(label = "Text", description = "The text to create a sound file.")
    public String text;

    @InputVar(label = "Speaker", description = "The voice of the speaker.", possibleValues = {"alloy", "echo", "fable", "onyx", "nova", "shimmer"})
    public String voice;

    @InputVar(label = "ApiKey", description = "Your OpenAI API key.")
    public String apiKey = "";

    @InputVar(label = "Filename", description = "The Name of the file.")
    public String fileName = "";

    @OutputVar(type = VariableType.ASTERISK_SOUND_FILE, label = "Recorded conversation", description = "The recorded file in the specified format.")
    public String file;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception
    {
        ModuleBusinessObject mbo = StarfaceComponentProvider.getInstance().fetch(ModuleBusinessObject.class);
        // The format is fixed to mp3, and voice is passed as given.
        File fileCreated = mbo.openAiTextToSpeech(text, "mp3", voice, apiKey);
        if (fileCreated == null || !fileCreated.exists()) {
            this.file = "";
            return;
        }

        // If mkdirs fails, renameTo below returns false and the output is left empty.
        if (!context.getInstanceDataDir().exists()) {
            context.getInstanceDataDir().mkdirs();
        }

        // move the generated mp3 into the instance data directory under a unique name
        File moduleFolderFile = new File(context.getInstanceDataDir(), UUID.randomUUID() + ".mp3");
        // File.renameTo can return false, for example when source and target lie on different file
        // systems, and the generated file then stays where it was.
        if (!fileCreated.renameTo(moduleFolderFile)) {
            log.error("file {} couldn't be renamed to {}", fileCreated.getAbsolutePath(), moduleFolderFile.getAbsolutePath());
            this.file = "";
            return;
        }

        // Example: fileName greeting gives <instance data dir>/greeting.wav. The output is set
        // before conversion and cleared below if sox fails.
        File oggFile = new File(context.getInstanceDataDir(), this.fileName + ".wav");
        this.file = oggFile.getAbsolutePath();

        // convert to mono 8 kHz wav
        String[] toExecute = { "sox", moduleFolderFile.getAbsolutePath(), "-c1", "-r8000", oggFile.getAbsolutePath() };
        Process proc = Runtime.getRuntime().exec(toExecute);
        // waitFor blocks the executing thread until sox exits, and an InterruptedException
        // propagates out of execute.
        int exitCode = proc.waitFor();
        // The UUID-named mp3 is removed whether or not the conversion succeeded, and a failed
        // delete is only logged.
        if (!moduleFolderFile.delete()) {
            log.warn("file {} couldn't be deleted", moduleFolderFile.getAbsolutePath());
        }
        if (exitCode != 0) {
            log.error("sox exited with code {} converting {}", exitCode, moduleFolderFile.getAbsolutePath());
            this.file = "";
        }
    }

}
