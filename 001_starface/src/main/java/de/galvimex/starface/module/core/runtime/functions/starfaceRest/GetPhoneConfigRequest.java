/*
 * Fetches one user's phone configuration over the REST API and returns it together with the
 * response status. execute validates the token and user ID, then builds the URL from the token's
 * host and a path that holds the user ID. It runs a GET through StarfaceRestRequest and reads and
 * closes the body. Only when the status is 200 and the body is not blank does it map the JSON to a
 * PhoneConfig.
 */
package de.galvimex.starface.module.core.runtime.functions.starfaceRest;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.starface.rest.users.model.PhoneConfig;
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
 * Gets the phone configuration of the given user.
 */
@Function(description = "Returns the phone configuration of the user with the given user ID.")
public class GetPhoneConfigRequest implements IBaseExecutable {

    /**
     * Supplies both the credentials handed to the request and the host that prefixes the URL.
     */
    @InputVar(valueByValueAllowed = false)
	public AcquireAuthToken.AuthTokenWithHost authToken;

    @InputVar(description = "Id of the User")
    public Integer userId;

	@OutputVar(label = "HTTP status code", description = "Status code of the response.")
	public int httpStatusCode;

    @OutputVar(label = "Phone config")
    public PhoneConfig phoneConfig;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		// Validate.notNull throws NullPointerException with this message, so execution stops
		// before any request is built.
		Validate.notNull(authToken, "AuthToken is null");
		Validate.notNull(userId, "UserId is null");

		StarfaceRestRequest request = new StarfaceRestRequest();
		request.method = HttpRequest.HTTP_METHOD.GET;
		request.authToken = authToken;

		CreateHttpUrlWithParams urlBuilder = new CreateHttpUrlWithParams();
		// For host H and userId 7 this yields "H/rest/users/7/phoneconfig"; the empty params map
		// adds no query parameters.
		urlBuilder.requestUrl = authToken.host + "/rest/users/" + userId + "/phoneconfig";
		urlBuilder.params = new HashMap<>();

		urlBuilder.execute(context);
		request.url = urlBuilder.createdUrl;

		request.execute(context);
		final String json;
		try {
			// The whole body is read into memory before the close; close failures are swallowed so
			// they cannot replace the read's result or its exception.
			json = IOUtils.toString(request.responseStream, StandardCharsets.UTF_8);
		} finally {
			try {
				request.responseStream.close();
			} catch (final IOException e) {
				// Do nothing.
			}
		}

		// Assigned only after the body is read, so if reading throws, this field is not updated.
		this.httpStatusCode = request.httpStatusCode;
		// On any non-200 status, phoneConfig is left unchanged (null on a fresh instance), so
		// callers must check httpStatusCode first.
		if (request.httpStatusCode != 200) {
			return;
		}

		if (StringUtils.isNotBlank(json)) {
			final ObjectMapper mapper = new ObjectMapper();
            this.phoneConfig = mapper.readValue(json, PhoneConfig.class);
		}
	}

}
