/*
 * Fetches a URL with HTTP GET and extracts the text found between two literal markers in the
 * response. Authentication is set up the same way as in HttpGet, and proxy settings come from a
 * ProxyConfigurator that is fetched from the context provider. The body is read into memory as
 * UTF-8. The markers are then quoted and combined into a regex, and its first match gives value.
 * value keeps its default "" when the status is not 200, when the body is blank or when nothing
 * matches.
 */
package de.galvimex.starface.module.core.runtime.functions.net;

import de.galvimex.starface.helpers.network.ProxyConfigurator;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@Function(description = "Executes an HTTP GET request and returns the parsed value.")
public class HttpGetValue implements IBaseExecutable
{

	@InputVar(label = "HTTP address", description = "URL to query for get request. Example: http://www.pbx-vendor.example?arg1=param1 (arg1 and param1 are optional)")
	public String url;

	@InputVar(label = "User name", description = "User name if the host requires authentication.")
	public String userName;

	@InputVar(label = "Password", description = "Password if the host requires authentication.")
	public String password;

	@InputVar(label = "Text before value", description = "Text before the wanted value.")
	public String beforePattern;
	
	@InputVar(label = "Text after value", description = "Text after the wanted value.")
	public String afterPattern;

	@OutputVar(label = "Between value", description = "The parsed value from the server response between the 'before' and 'after' pattern.")
	public String value = "";

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception
	{
		HttpClient client = new HttpClient();
		if (StringUtils.isNotBlank(userName))
		{
			client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, StringUtils.trimToEmpty(password)));
		}
		else
		{
			client.getState().setCredentials(AuthScope.ANY, null);
		}
		GetMethod get = new GetMethod(url);
		get.getParams().setParameter("http.useragent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");

		ProxyConfigurator proxyConfigurator = context.provider().fetch(ProxyConfigurator.class);
		boolean proxyApplied = proxyConfigurator.applyProxySettings(client, url.startsWith("https"));
		if(proxyApplied)
			context.getLog().info("Proxy will be used for HTTP-Get");
		
		int status = client.executeMethod(get);
		if (status != HttpStatus.SC_OK)
		{
			context.getLog().warn("HTTP-Get failed. Status: {} {}", status, url);
			get.releaseConnection();
			return;
		}
		InputStream is = null;
		String text = "";
		try
		{
			is = get.getResponseBodyAsStream();
			// The body is decoded as UTF-8 whatever charset the server declares.
			text = IOUtils.toString(is, StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			context.getLog().error("Could not load Response: " + e.getMessage(), e);
			throw e;
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					context.getLog().error("Could not close InputStream: " + e.getMessage(), e);
					// A close failure is logged and rethrown, so execute ends with value still "".
					throw e;
				}
			}
		}
		if (StringUtils.isBlank(text))
		{
			return;
		}
		get.releaseConnection();
		// Pattern.quote makes the markers literal, so "a.b" matches only the text "a.b". The
		// quoted forms are written back into the input fields.
		beforePattern = StringUtils.isBlank(beforePattern) ? "" : Pattern.quote(beforePattern);
		afterPattern = StringUtils.isBlank(afterPattern) ? "" : Pattern.quote(afterPattern);
		
		// With no markers at all, the whole response body becomes the value.
		if (StringUtils.isBlank(afterPattern) && StringUtils.isBlank(beforePattern))
		{
			value = text;
			return;
		}
		// Without an after marker, the greedy group runs to the end of the text. With one, the
		// lazy group stops at its first occurrence: in "x=1;y=2;", before "x=" and after ";" give
		// "1", while before "x=" alone gives "1;y=2;".
		String group = StringUtils.isBlank(afterPattern) ? "(.*)" : "(.*?)";
		// DOTALL lets the group span line breaks; the pattern contains no ^ or $ anchors, so
		// MULTILINE does not change the result.
		Pattern pattern = Pattern.compile(beforePattern + group + afterPattern, Pattern.DOTALL | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(text);
		if (matcher.find())
		{
			// Only the first match is used, and later occurrences are ignored.
			value = matcher.group(1);
		}
	}

}
