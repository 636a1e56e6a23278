/*
 * Fetches all iFMC phones of one user from the REST API as a list. execute builds the collection
 * URL from the token's host and hands the user ID to the URL builder as a parameter. It sends an
 * authenticated GET through StarfaceRestRequest and copies out the status code. The body is read
 * in full and the stream closed before the status is examined. Only a 200 response with a
 * non-blank body is parsed, as a JSON array, into ifmcPhones.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Function, which makes a GET request to fetch the iFMC phones for a given user
 */
@Function(description = "Returns list of all iFMC phones for a given user.")
public class GetFmcPhonesListRequest implements IBaseExecutable {
    @InputVar(label = "User ID")
    public String userId;
    /**
     * Comes from AcquireAuthToken; its host is the base of the URL, and the object also goes to
     * StarfaceRestRequest for authentication.
     */
    @InputVar(label = "Authentication token", valueByValueAllowed = false)
    public AcquireAuthToken.AuthTokenWithHost authToken;

    @OutputVar(label = "iFMC phones")
    public List<FmcPhone> ifmcPhones;
    @OutputVar(label = "HTTP status code", description = "Status code of the response.")
    public int httpStatusCode;


    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Check user input
        Validate.notNull(authToken, "AuthToken is null");
        // Only the user ID is needed here, and a blank one is rejected before any request is
        // built.
        Validate.notBlank(userId, "UserId is empty");


        StarfaceRestRequest get = new StarfaceRestRequest();
        get.method = HttpRequest.HTTP_METHOD.GET;
        get.authToken = authToken;

        CreateHttpUrlWithParams createHttpUrlWithParams = new CreateHttpUrlWithParams();
        createHttpUrlWithParams.requestUrl = authToken.host + "/rest/fmcPhones/";
        createHttpUrlWithParams.params = new HashMap<>();
        createHttpUrlWithParams.params.put("userId", userId);

        createHttpUrlWithParams.execute(context);

        get.url = createHttpUrlWithParams.createdUrl;
        get.execute(context);
        httpStatusCode = get.httpStatusCode;


        // Fetch the phones from response stream
        // which is a JSON array of multiple phones
        String json;
        try {
            // The body is read even for error statuses, so the stream is always closed before the
            // status check below.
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

        // A failed request leaves ifmcPhones null on a fresh instance, while a 200 response with
        // the array [] gives an empty list. Callers can therefore tell a failure from a user
        // without phones.
        if (get.httpStatusCode != 200)
            return;

        if (StringUtils.isNotBlank(json))
        {
            // Transform JSON data into an array of Phones
            ObjectMapper mapper = new ObjectMapper();
            // Reading into an array type lets Jackson map the JSON array directly. Arrays.asList
            // then wraps it in a fixed-size list, so adding or removing elements later throws
            // UnsupportedOperationException.
            FmcPhone[] fmcPhones = mapper.readValue(json, FmcPhone[].class);
            ifmcPhones = Arrays.asList(fmcPhones);
        }
    }

}
