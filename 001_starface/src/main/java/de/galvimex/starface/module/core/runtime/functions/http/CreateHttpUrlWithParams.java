package de.galvimex.starface.module.core.runtime.functions.http;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

/**
 * Generate a URL for HTTP requests
 */
@Function(description = "Creates a URL for use with HTTP requests.")
public class CreateHttpUrlWithParams implements IBaseExecutable {

    @InputVar(label = "Request URL", description = "Example: http://www.telephony-server.example")
    public String requestUrl;

    @InputVar(label = "Parameters", description = "URL parameters as key/value map.")
    public Map<Object, Object> params;

    @OutputVar
    public String createdUrl;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // requestUrl must be non-null, since endsWith is called on it directly.
        if ( !requestUrl.endsWith("/")) requestUrl = requestUrl + "/";
        URIBuilder builder = new URIBuilder(requestUrl);
        if (params != null) {
            for (Map.Entry<Object, Object> e : params.entrySet()) {
                // Keys and values are converted with toString, so a null key or value in the map
                // throws here.
                String key = e.getKey().toString();
                String value = e.getValue().toString();
                builder.addParameter(key, value);
            }
        }
        this.createdUrl = builder.build().toString();
    }
}
