/*
 * Wraps a caller-supplied input stream in an HTTP entity that HttpRequest can send as request
 * data. The stream is not read here. The entity reads it when the request is sent, so it can be
 * sent only once.
 */
package de.galvimex.starface.module.core.runtime.functions.http;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.EntityBuilder;

/**
 * Generate an HTTP entity with binary data from an InputStream
 */
@Function(description = "Creates an HTTP entity with content from an input stream.")
public class CreateInputStreamEntity implements IBaseExecutable {

    @InputVar(label = "Input stream")
    public InputStream inputStream;

    /**
     * Holds a stream-backed entity, whatever the field name suggests.
     */
    @OutputVar(label = "Entity")
    public HttpEntity stringEntity;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        stringEntity = EntityBuilder.create().setStream(inputStream).build();
    }
}
