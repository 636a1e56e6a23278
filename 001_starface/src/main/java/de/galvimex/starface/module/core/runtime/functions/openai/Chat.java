/*
 * Sends the input text, API key and assistant ID to the module business object's OpenAI chat call
 * and stores the reply in the answer output. Nothing is validated or caught here, so exceptions
 * from the call propagate out of execute.
 */
package de.galvimex.starface.module.core.runtime.functions.openai;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(description = "OpenAI Chat Service. [hosted in US]", name = "Chat OpenAI")
public class Chat implements IBaseExecutable {
    
    @InputVar(label = "Text", description = "Text to send.")
    public String text;

    @InputVar(label = "ApiKey", description = "Your OpenAI API key.")
    public String apiKey = "";

    @InputVar(label = "AssistantId", description = "Assistant ID.")
    public String assistantId = "";

    @OutputVar(label = "Answer", description = "The response of the Chat service.")
    public String answer;

    private IAGIRuntimeEnvironment context;


    @Override
    public void execute(IRuntimeEnvironment context) throws Exception
    {
        // The business object is fetched from the component provider on every execution rather
        // than held in a field.
        ModuleBusinessObject mbo = StarfaceComponentProvider.getInstance().fetch(ModuleBusinessObject.class);
        this.answer = mbo.openAiChat(text, apiKey, assistantId);
    }

}
