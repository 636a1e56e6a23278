package de.galvimex.starface.module.core.runtime.functions.starfaceRest;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.config.ConfigComponent;
import de.starface.rest.common.model.AuthToken;
import de.starface.rest.common.model.Login;
import de.galvimex.starface.db.helpers.EncryptionUtils;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.http.CreateStringEntity;
import de.galvimex.starface.module.core.runtime.functions.http.HttpRequest;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

/**
 * Function, which acquires an authtoken
 */
@Function(description = "Acquires the authentication token for subsequent REST requests.")
public class AcquireAuthToken implements IBaseExecutable {
    @InputVar(label = "User name")
    public String username;
    @InputVar(label = "Password")
    public String password;
    /**
     * By default the PBX's own REST server, the setting rest.url.
     */
    @InputVar(label = "Server URL")
    public String serverUrl = StarfaceComponentProvider.getInstance().fetch(ConfigComponent.class)
            .getSetupValueForKey("rest.url", "http://localhost");
    @OutputVar(label = "Authentication token", description = "Null if login failed.")
    public AuthTokenWithHost authToken;



    /**
     * Logs in with two requests on the same HttpRequest: a GET fetches a nonce, then a POST sends
     * the login with the secret built from it. The authToken output is set only when the POST
     * answers 200.
     */
    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        HttpRequest req = new HttpRequest();

        // Get the initial nonce for the login from the server
        req.method = HttpRequest.HTTP_METHOD.GET;
        req.url = serverUrl + "/rest/login";
        req.execute(context);

        ObjectMapper mapper = new ObjectMapper();
        String json;

        // The finally block closes the stream even if reading throws. The field is cleared because
        // the same req object is reused for the POST below.
        try {
            json = IOUtils.toString(req.responseStream, StandardCharsets.UTF_8);
        } finally {
            // Close the stream as early as possible
            IOUtils.closeQuietly(req.responseStream);
            req.responseStream = null;
        }

        // The initial nonce is send as JSON object of type "Login" without secret.
        Login login = mapper.readValue(json, Login.class);

        // Build the secret, which is the hash value of
        // the initial nonce, the username and the password
        String secret = EncryptionUtils.buildModuleRestLogin(username, login.getNonce(), password);

        // Add the secret to the login object again
        login.setSecret(secret);

        // Now perform the REST call with the login object
        req.method = HttpRequest.HTTP_METHOD.POST;
        // The body is the Login object received above, now carrying both the nonce and the secret.
        req.httpEntity = CreateStringEntity.createEntity("application/json", mapper.writeValueAsString(login));
        req.httpHeaders = new HashMap<>();
        // Every login POST carries the header X-Version with the value 2.
        req.httpHeaders.put("X-Version", 2);
        req.execute(context);

        // Check, if the login was successful, and get the authToken
        try {
            // Only status 200 counts as success. Any other status only writes a debug line and
            // throws nothing, so authToken stays unchanged (null on a new instance).
            if (req.httpStatusCode == 200)
            {
                context.getLog().debug("Login to REST API successful " + serverUrl);
                json = IOUtils.toString(req.responseStream, StandardCharsets.UTF_8);
                String token = mapper.readValue(json, AuthToken.class).getToken();
                // Host, username and password are stored with the token. Later requests take their
                // base URL from host.
                authToken = new AuthTokenWithHost(serverUrl, token, username, password);
            } else {
                context.getLog().debug("Login failed. Response code: " + req.httpStatusCode);
            }
        } finally {
            // The stream is closed in both branches, and also when parsing the token throws.
            IOUtils.closeQuietly(req.responseStream);
            req.responseStream = null;

        }
    }

    /**
     * authToken is the only non-final field. host is the prefix for every request URL built from
     * this object, for example host + "/rest/fmcPhones/".
     */
    public static class AuthTokenWithHost implements Serializable
    {
        public final String host;
        public String authToken;
        public final String username;
        public final String password;

        public AuthTokenWithHost(String host, String authToken, String username, String password) {
            this.host = host;
            this.authToken = authToken;
            this.username = username;
            this.password = password;
        }

        /**
         * Only host and token are printed. Username and password never appear in this string.
         */
        @Override
        public String toString() {
            return "AuthToken{" +
                    "host='" + host + '\'' +
                    ", authToken='" + authToken + '\'' +
                    '}';
        }
    }
}
