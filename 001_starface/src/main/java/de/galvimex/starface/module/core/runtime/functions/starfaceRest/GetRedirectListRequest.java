/*
 * Lists all call redirections of one user. execute checks the token and user ID, targets the
 * redirects collection under the token's host and passes the user ID through the URL builder's
 * params map before running a GET. The status is stored right after the call. The body is always
 * read and closed, and it becomes a list only when the status is 200 and the body is not blank.
 */
package de.galvimex.starface.module.core.runtime.functions.starfaceRest;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.starface.rest.redirects.model.Redirection;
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
 * Gets a list of all redirect objects for the given user.
 *
 */
@Function(description = "Returns all call redirection definitions for a user.")
public class GetRedirectListRequest implements IBaseExecutable {

	/**
	 * A String here, unlike the Integer IDs of the user requests; notBlank rejects null, empty and
	 * whitespace-only values.
	 */
	@InputVar(label = "User ID")
	public String userId;

	@InputVar(label = "Authentication token", valueByValueAllowed = false)
	public AcquireAuthToken.AuthTokenWithHost authToken;
	
	@OutputVar(label = "Redirect objects")
	public List<Redirection> redirectObject;

	@OutputVar(label = "HTTP status code", description = "Status code of the response.")
	public int httpStatusCode;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		Validate.notNull(authToken, "AuthToken is null");
		// Validate.notBlank throws NullPointerException for null and IllegalArgumentException for
		// empty or whitespace-only input.
		Validate.notBlank(userId, "UserId is empty");
		
		StarfaceRestRequest get = new StarfaceRestRequest();
		get.method = HttpRequest.HTTP_METHOD.GET;
		get.authToken = authToken;
		CreateHttpUrlWithParams createHttpUrlWithParams = new CreateHttpUrlWithParams();
		
		// The path stays fixed with its trailing slash; the user is selected by the params entry,
		// not by the path.
		createHttpUrlWithParams.requestUrl = authToken.host + "/rest/redirects/";
		createHttpUrlWithParams.params = new HashMap<>();
		createHttpUrlWithParams.params.put("userId", userId);
		createHttpUrlWithParams.execute(context);
		get.url = createHttpUrlWithParams.createdUrl;

		get.execute(context);
		
		// Assigned before the body is read, so the status is available even if reading or parsing
		// throws later.
		httpStatusCode = get.httpStatusCode;		
		// The body is decoded as UTF-8.
		final String json;
		try {
			json = IOUtils.toString(get.responseStream, StandardCharsets.UTF_8);
		} finally {
			try {
				get.responseStream.close();
			}catch(final IOException e) {
				// Do nothing.
			}
		}		
		// A non-200 reply leaves redirectObject unchanged, null on a fresh instance.
		if(get.httpStatusCode != 200) return;
		
		if (StringUtils.isNotBlank(json)) {
			final ObjectMapper mapper = new ObjectMapper();
			// The JSON must be an array, and "[]" gives an empty list rather than null.
			// Arrays.asList returns a fixed-size list, so add or remove on the output throws
			// UnsupportedOperationException.
			redirectObject = Arrays.asList(mapper.readValue(json, Redirection[].class));
		}		
	}

}
