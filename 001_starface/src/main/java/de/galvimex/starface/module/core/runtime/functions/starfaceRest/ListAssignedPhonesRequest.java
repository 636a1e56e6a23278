/*
 * Lists the phones assigned to one user and returns them with the response status. execute
 * validates the token and ID, targets "host/rest/users/<userId>/phoneconfig/phones" with no
 * parameters and runs a GET. It reads and closes the body, then stores the status. Only a 200
 * reply with a non-blank body has its JSON array mapped to PhoneAssignment objects. Each element
 * can then be passed to PhoneAssignmentReadLens to read single fields.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Lists all assigned phones for the given user.
 */
@Function(description = "Fetches a list of assigned phones for the user with the given user ID.")
public class ListAssignedPhonesRequest implements IBaseExecutable {

    /**
     * Its host prefixes the URL, and the token itself is passed on to the request.
     */
    @InputVar(label = "Authentication token", valueByValueAllowed = false)
    public AcquireAuthToken.AuthTokenWithHost authToken;

    @InputVar(label = "User ID")
    public Integer userId;

    @OutputVar(label = "HTTP status code", description = "Status code of the response.")
    public int httpStatusCode;

    @OutputVar(label = "Phone assignments")
    public List<PhoneAssignment> foundPhoneAssignments;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        Validate.notNull(authToken, "AuthToken is null");
        Validate.notNull(userId, "UserId is null");

        StarfaceRestRequest request = new StarfaceRestRequest();
        request.method = HttpRequest.HTTP_METHOD.GET;
        request.authToken = authToken;

        CreateHttpUrlWithParams urlBuilder = new CreateHttpUrlWithParams();
        // E.g. host H and ID 5 give "H/rest/users/5/phoneconfig/phones", a sub-path of the URL
        // GetPhoneConfigRequest uses.
        urlBuilder.requestUrl = authToken.host + "/rest/users/" + userId + "/phoneconfig/phones";
        urlBuilder.params = new HashMap<>();

        urlBuilder.execute(context);
        request.url = urlBuilder.createdUrl;

        request.execute(context);
        final String json;
        try {
            // Read in full before the status is known, so the stream is consumed and closed on
            // every response.
            json = IOUtils.toString(request.responseStream, StandardCharsets.UTF_8);
        } finally {
            try {
                request.responseStream.close();
            } catch (final IOException e) {
                // Do nothing.
            }
        }

        // Set after the read, so an exception while reading leaves the previous value in place.
        this.httpStatusCode = request.httpStatusCode;
        // A non-200 reply keeps foundPhoneAssignments unchanged, null on a fresh instance.
        if (request.httpStatusCode != 200) {
            return;
        }

        if (StringUtils.isNotBlank(json)) {
            final ObjectMapper mapper = new ObjectMapper();
            // Arrays.asList wraps the parsed array in a fixed-size list. "[]" gives an empty list,
            // and a body that is not an array makes readValue throw.
            this.foundPhoneAssignments = Arrays.asList(mapper.readValue(json, PhoneAssignment[].class));
        }
    }

}
