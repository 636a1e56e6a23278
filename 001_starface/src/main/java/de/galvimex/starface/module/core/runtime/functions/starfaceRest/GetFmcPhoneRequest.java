/*
 * Fetches one iFMC phone of a user from the REST API and turns it into an object. execute checks
 * its inputs and builds the URL from the token's host, the iFMC ID as a path segment and a userId
 * entry for the URL builder. It then sends an authenticated GET through StarfaceRestRequest and
 * reads the whole body before closing the stream. The status code is copied out as soon as the
 * request returns, but the phone is parsed only for status 200 with a non-blank body.
 */
package de.galvimex.starface.module.core.runtime.functions.starfaceRest;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.starface.rest.fmcPhones.model.FmcPhone;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.http.CreateHttpUrlWithParams;
import de.galvimex.starface.module.core.runtime.functions.http.HttpRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Function, which makes a GET request to fetch the iFMC phone with a given ID for a user
 */
@Function(description = "Returns iFMC phone for a given ID and user.")
public class GetFmcPhoneRequest implements IBaseExecutable {
    @InputVar(label = "User ID")
    public String userId;
    @InputVar(label = "iFMC ID")
    public String fmcId;
    /**
     * Must come from AcquireAuthToken: its host is the base of the URL, and the whole object is
     * handed to the request for authentication.
     */
    @InputVar(label = "Authentication token", valueByValueAllowed = false)
    public AcquireAuthToken.AuthTokenWithHost authToken;

    @OutputVar(label = "iFMC phone")
    public FmcPhone fmcPhone;
    @OutputVar(label = "HTTP status code", description = "Status code of the response.")
    public int httpStatusCode;


    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Check user input
        Validate.notNull(authToken, "AuthToken is null");
        // Blank IDs are rejected before any network call. An empty fmcId would yield the same path
        // that the list request uses.
        Validate.notBlank(userId, "UserId is empty");
        Validate.notBlank(fmcId, "FmcId is empty");


        StarfaceRestRequest get = new StarfaceRestRequest();
        get.method = HttpRequest.HTTP_METHOD.GET;
        get.authToken = authToken;

        CreateHttpUrlWithParams createHttpUrlWithParams = new CreateHttpUrlWithParams();
        createHttpUrlWithParams.requestUrl = authToken.host + "/rest/fmcPhones/" + fmcId;
        createHttpUrlWithParams.params = new HashMap<>();
        createHttpUrlWithParams.params.put("userId", userId);

        createHttpUrlWithParams.execute(context);

        get.url = createHttpUrlWithParams.createdUrl;
        get.execute(context);
        httpStatusCode = get.httpStatusCode;


        // Fetch the phone from response stream
        // which is a single JSON object
        String json;
        try {
            // The body is read in full even for error statuses, so the stream is closed in every
            // case before the status is checked.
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

        // For a non-200 status fmcPhone is not set, so only httpStatusCode tells the caller what
        // happened.
        if (get.httpStatusCode != 200)
            return;

        // A 200 response with an empty or whitespace body also leaves fmcPhone unset, instead of
        // handing an empty string to Jackson, which would fail on it.
        if (StringUtils.isNotBlank(json))
        {
            // Transform JSON data into a phone
            ObjectMapper mapper = new ObjectMapper();
            fmcPhone = mapper.readValue(json, FmcPhone.class);
        }
    }
}
