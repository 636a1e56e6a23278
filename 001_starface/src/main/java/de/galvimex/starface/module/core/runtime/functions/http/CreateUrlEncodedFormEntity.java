/*
 * Form-encodes a key/value map into an application/x-www-form-urlencoded HTTP entity for use as
 * request data. Each entry becomes one name/value pair in the map's iteration order, so {name=Ann,
 * id=7} yields the body "name=Ann&id=7".
 */
package de.galvimex.starface.module.core.runtime.functions.http;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * Generates an HTTP entity with application/x-www-form-urlencoded content.
 */
@Function(description = "Creates an HTTP entity with content from a series of key/value parameters.")
public class CreateUrlEncodedFormEntity implements IBaseExecutable {

    @InputVar(description = "HTML form parameters as a key/value map.")
    public Map<Object, Object> params;

    @OutputVar(label = "Entity")
    public HttpEntity formEntity;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // With no map, no entity is built and formEntity keeps its previous value, which is null
        // on a fresh instance.
        if (params == null) return;
        List<NameValuePair> parameters = new ArrayList<>();
        for (Map.Entry<Object, Object> e : params.entrySet()) {
            // Keys and values are converted with toString, so a null key or value throws a
            // NullPointerException.
            String key = e.getKey().toString();
            String value = e.getValue().toString();
            parameters.add(new BasicNameValuePair(key, value));
        }
        formEntity = EntityBuilder.create().setParameters(parameters).build();
    }
}
