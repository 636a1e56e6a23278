/*
 * Fetches one redirection of a user by redirect ID. execute validates the three inputs and builds
 * "host/rest/redirects/<redirectId>" with the user ID in the builder's params map. It then runs a
 * GET with an empty header map and stores the status. If a response stream exists, its body is
 * read and closed and, when not blank, mapped to a Redirection. That mapping depends only on the
 * body, not on the status code.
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
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Gets a redirect object.
 *
 */
@Function(description = "Returns a call redirection definition for a user.")
public class GetRedirectRequest implements IBaseExecutable {

	@InputVar(label = "User ID")
	public String userId;

	@InputVar(label = "Redirect ID")
	public String redirectId;
	
	@InputVar(label = "Authentication token", valueByValueAllowed = false)
	public AcquireAuthToken.AuthTokenWithHost authToken;

	@OutputVar(label = "Redirect object")
	public Redirection redirectObject;

	@OutputVar(label = "HTTP status code", description = "Status code of the response.")
	public int httpStatusCode;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		// The checks run in this order: with several bad inputs the token error is reported first,
		// then the redirect ID, then the user ID.
		Validate.notNull(authToken, "AuthToken is null");
		Validate.notBlank(redirectId, "RedirectId is empty");
		Validate.notBlank(userId, "UserId is empty");
		
		StarfaceRestRequest get = new StarfaceRestRequest();
		get.method = HttpRequest.HTTP_METHOD.GET;
		// Supplies an empty, non-null header map; the other requests in this package leave
		// httpHeaders unset.
		get.httpHeaders = new HashMap<>();
		get.authToken = authToken;
		CreateHttpUrlWithParams createHttpUrlWithParams = new CreateHttpUrlWithParams();
		
		// redirectId is appended unchanged, e.g. host H and ID "12" give "H/rest/redirects/12".
		createHttpUrlWithParams.requestUrl = authToken.host + "/rest/redirects/" + redirectId;
		createHttpUrlWithParams.params = new HashMap<>();
		createHttpUrlWithParams.params.put("userId", userId);
		createHttpUrlWithParams.execute(context);
		get.url = createHttpUrlWithParams.createdUrl;
		
		get.execute(context);
		
		httpStatusCode = get.httpStatusCode;
		// The stream is null-checked here; when it is null, the whole body step is skipped and
		// redirectObject keeps its previous value.
		if(get.responseStream != null) {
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
			
			// Parsing is decided by the body alone, so a non-blank body returned with any status
			// goes to the mapper, and a body that does not match Redirection makes readValue
			// throw.
			if (StringUtils.isNotBlank(json)) {
				final ObjectMapper mapper = new ObjectMapper();
				redirectObject = mapper.readValue(json, Redirection.class);
			}			
		}		
	}

}
