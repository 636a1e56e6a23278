package de.galvimex.starface.module.manager;

import de.galvimex.starface.ModuleSystemStart;
import de.galvimex.starface.TestStart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.sf.json.JSONObject;

import org.apache.struts2.dispatcher.filter.StrutsPrepareAndExecuteFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application of src/main/webapp in a Jetty on a free port, started once per test JVM
 * after TestStart has booted the module system; its listener starts on the same settings. A
 * WebApp object is one browser: it keeps the session cookie.
 */
public final class WebApp {

	private static URI base;

	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/**
	 * The last response.
	 */
	public HttpResponse<String> response;

	public WebApp() throws Exception {
		start();
	}

	private static synchronized void start() throws Exception {
		if (base != null) {
			return;
		}
		File file = File.createTempFile("starface", ".properties");
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file)) {
			TestStart.settings().store(out, null);
		}
		System.setProperty(ModuleSystemStart.SETTINGS, file.getPath());

		QueuedThreadPool threads = new QueuedThreadPool();
		threads.setDaemon(true);
		Server server = new Server(threads);
		org.eclipse.jetty.server.ServerConnector connector = new org.eclipse.jetty.server.ServerConnector(server);
		server.addConnector(connector);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		app.setParentLoaderPriority(true);
		// the tag library of Struts is found in the jars of the web application
		app.setExtraClasspath(Paths.get(StrutsPrepareAndExecuteFilter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
		server.setHandler(app);
		server.start();
		base = URI.create("http://localhost:" + connector.getLocalPort() + "/admin/module/manager/");
	}

	/**
	 * GET of a path below /admin/module/manager/ (or an absolute path).
	 */
	public String get(String path) throws Exception {
		return send(HttpRequest.newBuilder(base.resolve(path)).GET());
	}

	/**
	 * POST of form fields; a field given several times is a list of values.
	 */
	public String post(String path, Map<String, ?> fields) throws Exception {
		String body = fields.entrySet().stream()
				.flatMap(field -> (field.getValue() instanceof List<?> values ? values : List.of(field.getValue())).stream()
						.map(value -> encode(field.getKey()) + "=" + encode(String.valueOf(value))))
				.collect(Collectors.joining("&"));
		return send(HttpRequest.newBuilder(base.resolve(path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)));
	}

	/**
	 * POST as multipart/form-data: the fields, and a file (with the type) where a value is a File.
	 */
	public String upload(String path, Map<String, ?> fields, String contentType) throws Exception {
		String boundary = UUID.randomUUID().toString();
		List<byte[]> parts = new ArrayList<>();
		for (Map.Entry<String, ?> field : fields.entrySet()) {
			StringBuilder head = new StringBuilder("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"");
			byte[] content;
			if (field.getValue() instanceof File file) {
				head.append("; filename=\"").append(file.getName()).append("\"\r\nContent-Type: ").append(contentType);
				content = Files.readAllBytes(file.toPath());
			} else {
				content = String.valueOf(field.getValue()).getBytes(StandardCharsets.UTF_8);
			}
			parts.add(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
			parts.add(content);
			parts.add("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		parts.add(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send(HttpRequest.newBuilder(base.resolve(path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArrays(parts)));
	}

	/**
	 * POST without fields to an action that answers JSON.
	 */
	public JSONObject json(String path) throws Exception {
		return JSONObject.fromObject(post(path, Map.of()));
	}

	/**
	 * GET of a path as bytes.
	 */
	public byte[] bytes(String path) throws IOException, InterruptedException {
		HttpResponse<byte[]> bytes = client.send(HttpRequest.newBuilder(base.resolve(path)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
		if (bytes.statusCode() != 200) {
			throw new IllegalStateException(path + ": HTTP " + bytes.statusCode());
		}
		return bytes.body();
	}

	private String send(HttpRequest.Builder request) throws Exception {
		response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() == 302) {
			return get(response.headers().firstValue("Location").orElseThrow()
					.replaceFirst("^https?://[^/]+", ""));
		}
		if (response.statusCode() != 200) {
			throw new IllegalStateException(response.uri() + ": HTTP " + response.statusCode() + "\n" + response.body());
		}
		return response.body();
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
