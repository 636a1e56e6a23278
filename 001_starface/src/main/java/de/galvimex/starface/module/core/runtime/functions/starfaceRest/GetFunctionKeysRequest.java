/*
 * Fetches the function keys set up for one user and returns them as a list. execute requests the
 * fixed path /rest/functionkeysets/0/keys and names the user through an actOnBehalfOf parameter
 * instead of in the path, using the authenticated GET of StarfaceRestRequest. It copies out the
 * status code, reads and closes the body, and parses a JSON array into functionKeys only for
 * status 200 with a non-blank body. Each key returned can be passed to FunctionKeyReadLens to read
 * single properties.
 */
package de.galvimex.starface.module.core.runtime.functions.starfaceRest;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.starface.rest.functionkeys.model.FunctionKey;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.http.CreateHttpUrlWithParams;
import de.galvimex.starface.module.core.runtime.functions.http.HttpRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Function, which makes a GET request to fetch the function keys for a given user
 */
@Function(name = "FunctionKey.GetKeysRequest", description = "Returns function keys for a given user.")
public class GetFunctionKeysRequest implements IBaseExecutable {
    @InputVar(label = "User ID")
    public String userId;

    /**
     * Comes from AcquireAuthToken; its host is the base of the URL, and the request uses the token
     * for authentication.
     */
    @InputVar(label = "Authentication token", valueByValueAllowed = false)
    public AcquireAuthToken.AuthTokenWithHost authToken;

    @OutputVar(label = "Function keys")
    public List<FunctionKey> functionKeys;

    @OutputVar(label = "HTTP status code", description = "Status code of the response.")
    public int httpStatusCode;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Check user input
        Validate.notNull(authToken, "AuthToken is null");
        // The user ID is the only thing that changes between calls, so a blank one is rejected
        // before any network call.
        Validate.notBlank(userId, "UserId is empty");


        StarfaceRestRequest get = new StarfaceRestRequest();
        get.method = HttpRequest.HTTP_METHOD.GET;
        get.authToken = authToken;

        CreateHttpUrlWithParams createHttpUrlWithParams = new CreateHttpUrlWithParams();
        // The path never changes. For example, userId 12 yields the host plus
        // /rest/functionkeysets/0/keys, with actOnBehalfOf set to 12 in the builder's params.
        createHttpUrlWithParams.requestUrl = authToken.host + "/rest/functionkeysets/0/keys";
        createHttpUrlWithParams.params = new HashMap<>();
        createHttpUrlWithParams.params.put("actOnBehalfOf", userId);

        createHttpUrlWithParams.execute(context);

        get.url = createHttpUrlWithParams.createdUrl;
        get.execute(context);
        httpStatusCode = get.httpStatusCode;


        // Fetch the function keys from response stream
        // which is a JSON array of multiple keys
        String json;
        try {
            // The body is read before the status is checked, so the stream is closed for error
            // responses too.
            json = IOUtils.toString(get.responseStream,  StandardCharsets.UTF_8);
        }
        finally {
            // A failure to close is ignored.
            try {
                get.responseStream.close();
            }
            catch (IOException e)
            {

            }
        }

        // For a non-200 status functionKeys is left unset, and only httpStatusCode shows the
        // failure.
        if (get.httpStatusCode != 200)
            return;

        if (StringUtils.isNotBlank(json))
        {
            // Transform JSON data into an array of function keys
            ObjectMapper mapper = new ObjectMapper();
            // The local array holds the parsed function keys. Arrays.asList wraps it in a
            // fixed-size list, so the output cannot be grown or shrunk later.
            FunctionKey[] fmcPhones = mapper.readValue(json, FunctionKey[].class);
            functionKeys = Arrays.asList(fmcPhones);
        }
    }

}
