package ch.dunes.vso.sdk.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for the host SDK's class of this name. A plug-in's settings are an XML properties file,
 * &lt;folder&gt;/&lt;pluginName&gt;.xml, where the folder is the system property plugins.config.dir
 * (default: conf under the working directory).
 */
public class SDKHelper {

	public static String getConfigurationPathForPluginName(String pluginName) {
		return new File(System.getProperty("plugins.config.dir", "conf"), pluginName + ".xml").getPath();
	}

	public static Properties loadPropertiesForPluginName(String pluginName) throws IOException {
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(getConfigurationPathForPluginName(pluginName))) {
			prop.loadFromXML(in);
		}
		return prop;
	}

	public static void savePropertiesForPluginName(Properties prop, String pluginName) throws IOException {
		File file = new File(getConfigurationPathForPluginName(pluginName)).getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			prop.storeToXML(out, null);
		}
	}
}
