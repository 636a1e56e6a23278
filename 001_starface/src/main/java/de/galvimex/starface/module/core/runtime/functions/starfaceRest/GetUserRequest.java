/*
 * Fetches one user by numeric ID and returns it with the response status. execute validates the
 * token and the ID, builds "host/rest/users/<userId>" with no parameters, runs a GET and stores
 * the status. It reads and closes the body and maps it to a User only when the status is 200 and
 * the body is not blank.
 */
package de.galvimex.starface.module.core.runtime.functions.starfaceRest;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.starface.rest.users.model.User;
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
 * Gets a user object.
 *
 */
@Function(description = "Returns user with given user ID.")
public class GetUserRequest implements IBaseExecutable {

	/**
	 * As a boxed Integer, an unset value is null and is rejected by Validate; a primitive int
	 * would default to 0.
	 */
	@InputVar(label = "User ID")
	public Integer userId;

	@InputVar(label = "Authentication token", valueByValueAllowed = false)
	public AcquireAuthToken.AuthTokenWithHost authToken;

	@OutputVar(label = "User")
	public User user;

	@OutputVar(label = "HTTP status code", description = "Status code of the response.")
	public int httpStatusCode;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		Validate.notNull(authToken, "AuthToken is null");
		Validate.notNull(userId, "UserId is null");
		
		StarfaceRestRequest get = new StarfaceRestRequest();
		get.method = HttpRequest.HTTP_METHOD.GET;
		get.authToken = authToken;
		CreateHttpUrlWithParams createHttpUrlWithParams = new CreateHttpUrlWithParams();
		
		// Concatenation prints the decimal value, e.g. host H and ID 42 give "H/rest/users/42".
		createHttpUrlWithParams.requestUrl = authToken.host + "/rest/users/" + userId;
		createHttpUrlWithParams.params = new HashMap<>();
		createHttpUrlWithParams.execute(context);
		get.url = createHttpUrlWithParams.createdUrl;
		
		get.execute(context);
		
		httpStatusCode = get.httpStatusCode;
		// The body is read as UTF-8 before the status check, so the stream is always consumed.
		final String json;
		try {
			json = IOUtils.toString(get.responseStream, StandardCharsets.UTF_8);
		} finally {
			try {
				// Close errors are ignored so they cannot replace the read's result or an
				// exception thrown by the read.
				get.responseStream.close();
			}catch(final IOException e) {
				// Do nothing.
			}
		}
		// On a non-200 status, user stays unchanged, null on a fresh instance.
		if(get.httpStatusCode != 200) return;

		if (StringUtils.isNotBlank(json)) {
			final ObjectMapper mapper = new ObjectMapper();
			// readValue throws if the body is not JSON that maps to User; by then httpStatusCode
			// has already been set.
			user = mapper.readValue(json, User.class);
		}

	}

}
