/*
 * Debugging function that sends one HTTPS GET to targetUrl through a client built by
 * HttpClientHelper and describes the outcome in result. A blank input returns early with a
 * message. Status 200 counts as success and any other status is reported by its code. Exceptions
 * from connecting propagate out of execute.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.starface.utils.net.HttpClientHelper;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

@Function(
        visibility = Visibility.Private,
        name = "ConnectViaHttpClientBuilder",
        description = "For Debugging. Opens up that url via the httpBuilder"
)
public class ConnectViaHttpClientBuilder implements IBaseExecutable {

    @InputVar(
            label = "targetUrl",
            type = VariableType.STRING
    )
    public String targetUrl = "";

    @OutputVar(label = "result", type = VariableType.STRING)
    public String result = "";


    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        if (StringUtils.isBlank(targetUrl)) {
            result = "targetUrl must be non-empty";
            return;
        }

        try (CloseableHttpClient httpClient = HttpClientHelper.getHttpClient(false).build()) {
            HttpGet httpGet = new HttpGet("https://" + targetUrl);

            // The nested try-with-resources closes the response before the client.
            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                if (response.getStatusLine().getStatusCode() == 200) {
                    result = "Connection established successfully. Check Proxy logs.";
                } else {
                    result = "Connection failed with code: " + response.getStatusLine().getStatusCode();
                }
            }
        }
    }
}
