/*
 * Searches users by a term, or lists all users when the term is blank, and returns them with the
 * response status. execute checks only the token and builds "host/rest/users/" with an optional
 * searchTerm entry in the builder's params map. It runs a GET, stores the status, then reads and
 * closes the body. Only a non-blank body with status 200 is mapped to a list of User.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Gets all users who are matching the given pattern. If no pattern is provided, then all known users are returned.
 *
 */
@Function(description = "Returns all users who match a given search pattern.")
public class GetUserListRequest implements IBaseExecutable {

	/**
	 * May be null or blank; in both cases the parameter is left out rather than sent with an empty
	 * value.
	 */
	@InputVar(label = "Search term", description = "Currently searches only for name of the user (first or family name). If empty, then all known users will be returned.")
	public String searchTerm;
	
	@InputVar(label = "Authentication token", valueByValueAllowed = false)
	public AcquireAuthToken.AuthTokenWithHost authToken;

	@OutputVar(label = "Found users")
	public List<User> foundUsers;

	@OutputVar(label = "HTTP status code", description = "Status code of the response.")
	public int httpStatusCode;
	
	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		// The only required input; searchTerm is optional.
		Validate.notNull(authToken, "AuthToken is null");
		
		StarfaceRestRequest get = new StarfaceRestRequest();
		get.method = HttpRequest.HTTP_METHOD.GET;
		get.authToken = authToken;
		CreateHttpUrlWithParams createHttpUrlWithParams = new CreateHttpUrlWithParams();
		
		createHttpUrlWithParams.requestUrl = authToken.host + "/rest/users/";
		createHttpUrlWithParams.params = new HashMap<>();		
		// isNotBlank treats null, "" and "   " alike, so each of them produces a request with an
		// empty params map.
		if(StringUtils.isNotBlank(searchTerm)) createHttpUrlWithParams.params.put("searchTerm", searchTerm);
		createHttpUrlWithParams.execute(context);
		get.url = createHttpUrlWithParams.createdUrl;
		
		get.execute(context);
		
		// Stored before the body is read, so it reflects the call even if reading or parsing
		// throws.
		httpStatusCode = get.httpStatusCode;
		// The body is decoded as UTF-8 and read in full before the status check.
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
		// Any status other than 200 returns with foundUsers unchanged, null on a fresh instance.
		if(get.httpStatusCode != 200) return;
		
		if (StringUtils.isNotBlank(json)) {
			final ObjectMapper mapper = new ObjectMapper();
			// Expects a JSON array, and "[]" yields an empty list. The list from Arrays.asList is
			// fixed-size, so users cannot be added to it or removed from it.
			foundUsers = Arrays.asList(mapper.readValue(json, User[].class));
			
		}		
	}

}
