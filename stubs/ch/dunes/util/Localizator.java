package ch.dunes.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Stand-in for the host's class of this name: the strings of baseName + ".properties", read through
 * the given class loader.
 */
public class Localizator {

	private final Properties strings = new Properties();

	public Localizator(ClassLoader loader, String baseName) {
		String name = baseName + ".properties";
		try (InputStream in = loader.getResourceAsStream(name)) {
			if (in == null) {
				throw new MissingResourceException("No resource " + name, baseName, "");
			}
			strings.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String getResourceString(String key) {
		return strings.getProperty(key);
	}
}
