package de.galvimex.starface;

import de.galvimex.starface.module.core.ModuleRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

/**
 * Starts the module system once per test JVM, as the program's start does, on a fresh PBX database
 * made from the schema file on the local PostgreSQL server. The database is dropped when the JVM ends.
 */
public final class TestStart {

	private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";

	private static ModuleRegistry registry;
	private static Properties settings;
	private static String databaseUrl;

	private TestStart() {
	}

	public static synchronized ModuleRegistry registry() throws Exception {
		if (registry == null) {
			settings = new Properties();
			try (InputStream in = TestStart.class.getClassLoader().getResourceAsStream(ModuleSystemStart.SETTINGS)) {
				settings.load(in);
			}
			settings.setProperty("db.url", database());
			settings.setProperty("db.user", "postgres");
			settings.setProperty("db.password", "");
			// the remote registry and the debugger over RMI are tested too
			settings.setProperty("modules_debug_server_start", "true");
			registry = ModuleSystemStart.start(settings);
		}
		return registry;
	}

	/**
	 * The settings that the module system was started with.
	 */
	public static synchronized Properties settings() throws Exception {
		registry();
		return settings;
	}

	/**
	 * The JDBC URL of this JVM's fresh PBX database.
	 */
	public static synchronized String database() throws SQLException, IOException {
		if (databaseUrl == null) {
			String name = "test_pbx_" + UUID.randomUUID().toString().replace("-", "");
			execute(SERVER + "postgres", "CREATE DATABASE " + name);
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					execute(SERVER + "postgres", "DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}));
			databaseUrl = SERVER + name;
			try (InputStream schema = TestStart.class.getClassLoader().getResourceAsStream("pbx-schema.sql")) {
				if (schema != null) {
					execute(databaseUrl, new String(schema.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
		}
		return databaseUrl;
	}

	private static void execute(String url, String sql) throws SQLException {
		try (Connection connection = DriverManager.getConnection(url, "postgres", "");
				Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}
}
