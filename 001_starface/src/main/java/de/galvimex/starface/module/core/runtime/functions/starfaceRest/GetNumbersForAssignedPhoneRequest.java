/*
 * Fetches the number-to-phone assignments of one phone that is assigned to one user. execute
 * builds a path from the token's host, the user ID and the phone ID, passes it through the URL
 * builder with an empty parameter map, and sends an authenticated GET through StarfaceRestRequest.
 * Unlike the iFMC requests, it stores the status code only after the body has been read and the
 * stream closed. A 200 response with a non-blank body is then parsed as a JSON array into the
 * assignment list.
 */
package de.galvimex.starface.module.core.runtime.functions.starfaceRest;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.starface.rest.users.model.NumberForPhoneAssignment;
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
 * Function, which returns all number-to-phone assignments of a phone.
 */
@Function(description = "Returns a list of number-to-phone assignments of the user with the given user ID and the phone with the given phone ID.")
public class GetNumbersForAssignedPhoneRequest implements IBaseExecutable {
    /**
     * Comes from AcquireAuthToken; it supplies the host for the path and the authentication for
     * the request.
     */
    @InputVar(valueByValueAllowed = false)
    public AcquireAuthToken.AuthTokenWithHost authToken;
    @InputVar(label = "User ID")
    public Integer userId;
    @InputVar(label = "Phone ID")
    public Integer phoneId;

    @OutputVar(label = "HTTP status code", description = "Status code of the response.")
    public int httpStatusCode;
    @OutputVar(label = "Assignments", description = "Each value is a packed assignment of a number to a phone. You will need to unpack the assignment to get the individual property values.")
    public List<NumberForPhoneAssignment> foundNumberForPhoneAssignments;


    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Check user input
        Validate.notNull(authToken, "AuthToken is null");
        // The IDs are Integer objects, so they are checked for null, because string concatenation
        // would otherwise put the text null into the path.
        Validate.notNull(userId, "UserId is null");
        Validate.notNull(phoneId, "PhoneId is null");


        StarfaceRestRequest request = new StarfaceRestRequest();
        request.method = HttpRequest.HTTP_METHOD.GET;
        request.authToken = authToken;

        CreateHttpUrlWithParams urlBuilder = new CreateHttpUrlWithParams();
        urlBuilder.requestUrl = authToken.host + "/rest/users/" + userId + "/phoneconfig/phones/" + phoneId + "/numbers";
        // An empty map is passed, so the builder has no parameters to add, and its createdUrl is
        // still used as the request URL below.
        urlBuilder.params = new HashMap<>();
        urlBuilder.execute(context);

        request.url = urlBuilder.createdUrl;
        request.execute(context);

        // Fetch the assignments from response stream
        // which is a JSON array of multiple assignments
        String json;
        try {
            // The whole body is read first, so the stream can be closed before the status is
            // looked at.
            json = IOUtils.toString(request.responseStream, StandardCharsets.UTF_8);
        }
        finally {
            // A failure to close is ignored, since the body has already been read or reading failed.
            try {
                request.responseStream.close();
            }
            catch (IOException e)
            {

            }
        }
        // Set only after the stream handling, so if reading the body throws, httpStatusCode keeps
        // its earlier value.
        httpStatusCode = request.httpStatusCode;

        // Error responses leave foundNumberForPhoneAssignments unset instead of parsing an error
        // body as assignments.
        if (httpStatusCode != 200)
            return;

        if (StringUtils.isNotBlank(json))
        {
            // Transform JSON data into an array of NumberForPhoneAssignment objects
            ObjectMapper mapper = new ObjectMapper();
            // Each array element is one packed assignment. Arrays.asList gives a fixed-size list
            // backed by the array, and the body [] results in an empty list, not null.
            NumberForPhoneAssignment[] assignedNumbers = mapper.readValue(json, NumberForPhoneAssignment[].class);
            foundNumberForPhoneAssignments = Arrays.asList(assignedNumbers);
        }
    }
}
