package shelper.environment;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Settings of the listeners, read from environment.properties on the class path. A JVM system
 * property of the same name wins over the file.
 */
public class Environment {
	private static Properties properties;

	public static String get(String key) {
		if (properties == null)
			set4If();
		return System.getProperty(key, properties.getProperty(key));
	}

	public static synchronized void set4If() {
		Properties loaded = new Properties();
		try (InputStream in = Environment.class.getResourceAsStream("/environment.properties")) {
			if (in != null)
				loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("environment.properties 读取失败", e);
		}
		properties = loaded;
	}
}
