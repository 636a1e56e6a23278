/*
 * Sends one HTTP request to the STARFACE REST API through HttpRequest, adding the token from
 * authToken as an "authToken" header, and copies status, headers and response stream to the
 * outputs. When the server answers 401 and a token object was given, it fetches a new token with
 * the stored host, username and password via AcquireAuthToken. It writes that token into the same
 * token object and runs execute once more. A second 401 is only logged.
 */
package de.galvimex.starface.module.core.runtime.functions.starfaceRest;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.http.HttpRequest;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;

@Function(description = "Executes a STARFACE REST-API request, returning a data stream with the response from the HTTP server.")
public class StarfaceRestRequest implements IBaseExecutable {
	
	@InputVar(label = "Method")
	public HttpRequest.HTTP_METHOD method = HttpRequest.HTTP_METHOD.GET;

	@InputVar(label = "URL", description = "URL for the request. Example: http://www.pbx-server.example?arg1=param1 (arg1 and param1 are optional)")
	public String url;

	@InputVar(valueByValueAllowed = false, label = "Data", description = "(Optional) Data to send")
	public HttpEntity httpEntity;

	@InputVar(label = "Authentication token", valueByValueAllowed = false)
	public AcquireAuthToken.AuthTokenWithHost authToken;
	
	@InputVar(label = "HTTP headers", description = "(Optional)")
	public Map<String,Object> httpHeaders;

	@OutputVar(label = "Response stream", description = "The server response as an input stream.")
	public InputStream responseStream;

	@OutputVar(label = "HTTP status code", description = "Status code of the response. 200 means OK.")
	public int httpStatusCode;
	
	@OutputVar(label = "Response headers")
	public Map<String,String> responseHeaders = new HashMap<>();

	/**
	 * Counts token refreshes on this instance and is only ever incremented, so at most one
	 * refresh-and-retry happens over all calls to execute on the instance.
	 */
	private int retryCount;

		@Override
		public void execute(IRuntimeEnvironment context) throws Exception {
			if(httpHeaders == null)
				httpHeaders = new HashMap<>();
			// The recursive retry reuses this same map, so putting under the same key replaces the
			// old token with the refreshed one.
			if(authToken != null)
				httpHeaders.put("authToken", authToken.authToken);
			HttpRequest req = new HttpRequest();

			req.method = method;
			req.httpEntity = httpEntity;
			req.httpHeaders = httpHeaders;
			req.url = url;
			try {
				req.execute(context);
				httpStatusCode = req.httpStatusCode;
				// Set before the 401 handling, so a refused request still hands on its response.
				responseHeaders = req.responseHeaders;
				responseStream = req.responseStream;

				if (httpStatusCode == 401) {
					if(authToken == null) {
						context.getLog().error("Unauthorized request: " + url);
						return;
					}
	
					// refresh the token once and repeat the request
					if (retryCount < 1) {
						// The 401 body is closed here because the recursive execute overwrites
						// responseStream, which would otherwise leave this stream open.
						IOUtils.closeQuietly(req.responseStream);
						refreshToken(context, authToken);
						retryCount++;
						execute(context);
						return;
					} else {
						context.getLog().error("Invalid AuthToken");
						return;
					}
				}
			} catch (Exception e) {
				// On any failure the stream is closed quietly and the exception rethrown, so no
				// open stream is left behind; closeQuietly ignores a null stream.
				IOUtils.closeQuietly(req.responseStream);
				throw e;
			}
		}

	void refreshToken(IRuntimeEnvironment context, AcquireAuthToken.AuthTokenWithHost authToken) throws Exception {
		AcquireAuthToken acquireAuthToken = new AcquireAuthToken();
		acquireAuthToken.serverUrl = authToken.host;
		acquireAuthToken.username = authToken.username;
		acquireAuthToken.password = authToken.password;
		acquireAuthToken.execute(context);
		// If no new token comes back, the old one stays in place and the retry sends it again.
		if(acquireAuthToken.authToken != null)
			authToken.authToken = acquireAuthToken.authToken.authToken;
	}
}
