package de.galvimex.starface.servlets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * Serves the files registered for download, by key: {@code /download/<file name>?key=<key>}. The
 * file name in the path is the name the browser saves the file under.
 */
public class DownloadServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private record Download(File file, Instant expires, boolean once, boolean delete, String contentType) {
	}

	private static final Map<String, Download> DOWNLOADS = new ConcurrentHashMap<>();

	/**
	 * Registers a file for download.
	 *
	 * @param file the file
	 * @param validity how long the key stays valid
	 * @param once whether the key is gone after the first download
	 * @param delete whether the file is deleted when its key is gone
	 * @param contentType the content type of the reply, or null for binary data
	 * @return the key
	 */
	public static String registerFileForDownload(File file, Duration validity, boolean once, boolean delete, String contentType) {
		removeExpired();
		String key = UUID.randomUUID().toString();
		DOWNLOADS.put(key, new Download(file, Instant.now().plus(validity), once, delete, contentType));
		return key;
	}

	/**
	 * Registers a temporary file for one download within an hour; the file is deleted after it.
	 */
	public static String registerFileForDownloadOnce(File file) {
		return registerFileForDownload(file, Duration.ofHours(1), true, true, null);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		removeExpired();
		String key = request.getParameter("key");
		Download download = key == null ? null : DOWNLOADS.get(key);
		if (download == null || !download.file().isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String name = request.getPathInfo() != null ? request.getPathInfo().substring(1) : download.file().getName();
		response.setContentType(download.contentType() != null ? download.contentType() : "application/octet-stream");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "") + "\"");
		response.setContentLengthLong(download.file().length());
		Files.copy(download.file().toPath(), response.getOutputStream());
		if (download.once()) {
			remove(key);
		}
	}

	private static void removeExpired() {
		Instant now = Instant.now();
		DOWNLOADS.entrySet().stream().filter(entry -> entry.getValue().expires().isBefore(now)).map(Map.Entry::getKey).toList()
				.forEach(DownloadServlet::remove);
	}

	private static void remove(String key) {
		Download download = DOWNLOADS.remove(key);
		if (download != null && download.delete()) {
			FileUtils.deleteQuietly(download.file());
		}
	}
}
