/*
 * Fetches the assignment of one phone to one user from the REST API. execute checks the token and
 * both IDs, builds a path of host, user ID and phone ID, passes it through the URL builder with no
 * parameters, and sends an authenticated GET through StarfaceRestRequest. The body is read in full
 * and the stream closed before the status code is stored. Only a 200 response with a non-blank
 * body is turned into a PhoneAssignment.
 */
package de.galvimex.starface.module.core.runtime.functions.starfaceRest;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.starface.rest.users.model.PhoneAssignment;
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
 * Function, which returns the phone assignment for the corresponding phone ID of the user with the given user ID.
 */
@Function(description = "Returns the phone assignment for the corresponding phone ID of the user with the given user ID.")
public class GetPhoneAssignmentRequest implements IBaseExecutable {
    /**
     * Comes from AcquireAuthToken; its host is the URL base, and the object is handed to the
     * request for authentication.
     */
    @InputVar(valueByValueAllowed = false)
    public AcquireAuthToken.AuthTokenWithHost authToken;
    @InputVar(label = "User ID")
    public Integer userId;
    @InputVar(label = "Phone ID", description = "The phone must be assigned to the user with the user ID.")
    public Integer phoneId;

    @OutputVar(label = "HTTP status code", description = "Status code of the response.")
    public int httpStatusCode;
    @OutputVar(label = "Phone assignment")
    public PhoneAssignment phoneAssignment;


    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Check user input
        Validate.notNull(authToken, "AuthToken is null");
        // Null Integer IDs are rejected because concatenation would otherwise write the text null
        // into the path.
        Validate.notNull(userId, "UserId is null");
        Validate.notNull(phoneId, "PhoneId is null");


        StarfaceRestRequest request = new StarfaceRestRequest();
        request.method = HttpRequest.HTTP_METHOD.GET;
        request.authToken = authToken;

        CreateHttpUrlWithParams urlBuilder = new CreateHttpUrlWithParams();
        urlBuilder.requestUrl = authToken.host + "/rest/users/" + userId + "/phoneconfig/phones/" + phoneId;
        urlBuilder.params = new HashMap<>();
        urlBuilder.execute(context);

        request.url = urlBuilder.createdUrl;
        request.execute(context);

        // Fetch the phone assignment from response stream
        // which is a single JSON object
        String json;
        try {
            // The body is read before the status check, so the stream is closed whatever the
            // response was.
            json = IOUtils.toString(request.responseStream, StandardCharsets.UTF_8);
        }
        finally {
            // A failure to close is ignored.
            try {
                request.responseStream.close();
            }
            catch (IOException e)
            {

            }
        }
        // Assigned after the stream handling, so an exception while reading leaves httpStatusCode
        // at its earlier value.
        httpStatusCode = request.httpStatusCode;

        // For any status other than 200, phoneAssignment is not set and the caller must rely on
        // httpStatusCode.
        if (httpStatusCode != 200)
            return;

        // A blank body on status 200 leaves phoneAssignment unset instead of handing an empty
        // string to Jackson.
        if (StringUtils.isNotBlank(json))
        {
            // Transform JSON data into an object
            ObjectMapper mapper = new ObjectMapper();
            phoneAssignment = mapper.readValue(json, PhoneAssignment.class);
        }
    }
}
