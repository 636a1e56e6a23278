/*
 * Builds a text HTTP entity from a string and a MIME type, and always adds UTF-8 as the charset.
 * The static createEntity does the work, so other code can build the same entity without setting
 * the input fields.
 */
package de.galvimex.starface.module.core.runtime.functions.http;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.entity.ContentType;

/**
 * Generate an HTTP entity with String content
 */
@Function(description = "Creates an HTTP entity with given string content")
public class CreateStringEntity implements IBaseExecutable {

    @InputVar(label = "Content")
    public String content = "";

    /**
     * Give a bare type such as "application/json". createEntity appends the charset, so
     * "text/plain" is sent as "text/plain; charset=UTF-8".
     */
    @InputVar(label = "MIME type")
    public String mimeType = "text/plain";

    @OutputVar(label = "Entity")
    public HttpEntity stringEntity;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        this.stringEntity = createEntity(mimeType, content);
    }

    public static HttpEntity createEntity(String mimeType, String content) {
        ContentType contentType = ContentType.create(mimeType, Consts.UTF_8);
        return EntityBuilder.create().setText(content).setContentType(contentType).build();
    }
}
