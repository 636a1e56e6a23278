/*
 * Deprecated function that sends an HTTP GET with Commons HttpClient 3 and exposes the raw
 * response body stream as its output. Credentials for any auth scope are set when a user name is
 * given and cleared otherwise. A status other than 200 is logged, the connection is released and
 * responseStream stays null. On a 200 response the connection is kept open, because the returned
 * stream reads from it.
 */
package de.galvimex.starface.module.core.runtime.functions.net;

import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang3.StringUtils;

@Deprecated
@Function(visibility=Visibility.Deprecated, description = "Executes a GET request via HTTP returning a data stream with the response from the HTTP server")
public class HttpGet implements IBaseExecutable
{

	@InputVar(label = "HTTP Address", description = "URL for the request. Example: http://www.pbx-vendor.example?arg1=param1 (arg1 and param1 are optional)")
	public String url;

	@InputVar(label = "Username", description = "Username if the host requires authentication")
	public String userName;

	@InputVar(label = "Password", description = "Password if the host requires authentication")
	public String password;

	@OutputVar(label = "Response stream", description = "The server response as InputStream")
	public InputStream responseStream;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception
	{
		HttpClient client = new HttpClient();
		GetMethod get = new GetMethod(url);
		if (StringUtils.isNotBlank(userName))
		{
			// trimToEmpty turns a null password into an empty string, so a user name without a
			// password still yields credentials.
			client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, StringUtils.trimToEmpty(password)));
		}
		else
		{
			client.getState().setCredentials(AuthScope.ANY, null);
		}
		get.getParams().setParameter("http.useragent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
		// Transport failures surface as exceptions from executeMethod and propagate out of
		// execute.
		int status = client.executeMethod(get);
		if (status != HttpStatus.SC_OK)
		{
			context.getLog().warn("HTTP-Get failed. Status: " + status + " " + url);
			get.releaseConnection();
			return;
		}
		// The connection is not released here, because releasing it would close the stream handed
		// to the caller.
		responseStream = get.getResponseBodyAsStream();
	}

}
