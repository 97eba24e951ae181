package ch.dunes.vso.sdk.conf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the host SDK's interface of this name: what the host's configuration pages call on
 * a plug-in's settings. A null stream means the plug-in's stored settings.
 */
public interface WebConfigurationAdaptor {

	void setPluginName(String name);

	void loadConfiguration(InputStream stream) throws IOException;

	void saveConfiguration(OutputStream stream) throws IOException;

	ConfigurationError[] validateConfiguration();
}
