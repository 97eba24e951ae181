/*
 * Holds the mail plug-in's default SMTP settings behind a web configuration page: it reads them
 * from a properties stream or the plug-in's stored properties, writes them back, and checks them
 * by connecting to the server. loadConfiguration fills the fields, decrypting the stored password
 * and using fallback values for missing keys. saveConfiguration encrypts the password and writes
 * settings only when useDefaultMail is set. validateConfiguration turns host, port and connection
 * failures into ConfigurationError entries. pluginName must be set before load or save is called
 * without a stream, since it selects the stored properties.
 */
package com.vmware.vmo.plugin.mail.config.web.actions;

import ch.dunes.net.InetAddressChecker;
import ch.dunes.util.EncryptHelper;
import ch.dunes.util.Localizator;
import ch.dunes.vso.sdk.conf.ConfigurationError;
import ch.dunes.vso.sdk.conf.WebConfigurationAdaptor;
import ch.dunes.vso.sdk.helper.SDKHelper;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Vector;

import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.log4j.Logger;

public class MailConfigurationAdaptor implements WebConfigurationAdaptor {

	private static final long serialVersionUID = 1L;
	/**
	 * Supplies the localized error texts looked up by key in validateConfiguration.
	 */
	private static Localizator _local = new Localizator(MailConfigurationAdaptor.class.getClassLoader(), "com/vmware/vmo/plugin/mail/config/web/actions/package");
	private Logger               log                 = Logger.getLogger(MailConfigurationAdaptor.class);
	private String                pluginName;

	private boolean useDefaultMail;
	private String host;
	private String port;
	private String username;
	private String password;
	private String fromAddress;
	private String fromName;
	
	private final String WEB_APP = "/o11nplugin-mail-config";

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String name) {
		this.pluginName = name;
	}

	public boolean isUseDefaultMail() {
		return useDefaultMail;
	}

	public void setUseDefaultMail(boolean useDefaultMail) {
		this.useDefaultMail = useDefaultMail;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getWebAppContext() {
		return WEB_APP;
	}

	@Deprecated
	public void setWebConfiguration(boolean webConfiguration) {
		// nothing to do
	}

	@Deprecated
	public Component getConfigurationComponent()
			throws ClassNotFoundException {
		// nothing to do
		return null;
	}

	public void loadConfiguration(InputStream stream) throws IOException {
		Properties prop = new Properties();
		if (stream != null) {
			prop.load(stream);
		} else {
			String path = SDKHelper.getConfigurationPathForPluginName(pluginName);
			if (new File(path).exists()) {
				prop = SDKHelper.loadPropertiesForPluginName(pluginName);
			} else {
				log.info("loadConfiguration() --> Unable to find xml configuration file '"+ path + "'");
			}

		}
		// Any loaded property turns the defaults on, so a missing file or empty stream leaves
		// useDefaultMail false.
		if (prop.size() > 0)
			useDefaultMail = true;
		else
			useDefaultMail = false;

		// A password that fails to decrypt becomes an empty string rather than an error, so
		// password is never null after loading.
		if (prop.getProperty("smtp.password")!=null) {
			try {
				this.password=EncryptHelper.decrypt(prop.getProperty("smtp.password"));
			} catch (Exception e) {
				this.password="";
			}
		}else{
			this.password="";
		}
		// Missing keys and empty values both fall back to the given default; for example, an empty
		// smtp.port becomes "25".
		this.username = getPropertyOrDefault(prop, "smtp.username", "");
		this.host = getPropertyOrDefault(prop, "smtp.host", "mail.example.org");
		this.port = getPropertyOrDefault(prop, "smtp.port", "25");
		this.fromAddress = getPropertyOrDefault(prop, "from.address","administrator@example.org");
		this.fromName = getPropertyOrDefault(prop, "from.name", "VMO Example");
	}

	public void saveConfiguration(OutputStream stream) throws IOException {

		Properties prop = new Properties();
		// Properties rejects null values, so host, username, password, fromName and fromAddress
		// must all be non-null here. loadConfiguration ensures this, and values set through the
		// setters must not be null either. When useDefaultMail is false, an empty property set is
		// written.
		if (useDefaultMail) {
			prop.setProperty("smtp.host", host);
			// An empty or missing port is stored as 25 both in the saved properties and in the
			// field itself.
			if (port== null || port.length()==0) {
				port ="25";
			}
			prop.setProperty("smtp.port",port);
			prop.setProperty("smtp.password",EncryptHelper.encrypt(new String(this.password)));
			prop.setProperty("smtp.username", this.username);
			prop.setProperty("from.name", this.fromName);
			prop.setProperty("from.address", this.fromAddress);
		}
		// Without a stream, the properties go to the plug-in's own storage, selected by
		// pluginName.
		if (stream == null) {
			SDKHelper.savePropertiesForPluginName(prop, pluginName);
		} else {
			prop.store(stream, null);
		}
	}

	
	public ConfigurationError[] validateConfiguration() 
	{
		// Returning null, not an empty array, means nothing is checked while the defaults are
		// disabled.
		if (!useDefaultMail)
			return null;
	
		Vector<ConfigurationError> errors = new Vector<ConfigurationError>();
		
		try
		{

			// Host lookup, port parsing, reachability and the SMTP connection run in order, and
			// the first exception ends the try block, so at most one error is reported.
			InetAddress address = Inet4Address.getByName(this.host);
			int iPort = Integer.parseInt(this.port);
	        InetAddressChecker.isReachable(address,iPort);
			
	        Session session = Session.getDefaultInstance(new Properties());
	        Transport transport = session.getTransport("smtp");
	        // Only an empty username connects without credentials; a null username takes the else
	        // branch and passes nulls through.
	        if (username!=null && this.username.length()==0)
	        	transport.connect(host,iPort,null,null);
	        else
	        	transport.connect(host,iPort,this.username,this.password);
	        transport.close();

		}
		catch(UnknownHostException e) 
        {
			 errors.add(new ConfigurationError(ConfigurationError.Severity.Error, _local.getResourceString("SMTP_HOST_UNKNOWN_HOST") +" : "+this.host,null));
			 log.error(e);
        }
		catch (NoSuchProviderException e) 
		{
			errors.add(new ConfigurationError(ConfigurationError.Severity.Error, _local.getResourceString("SMTP_CONNECT") +" : "+e.getMessage(),null));
			log.error(e);
		} 
		catch (NumberFormatException e)
		{
			errors.add(new ConfigurationError(ConfigurationError.Severity.Error, _local.getResourceString("SMTP_PORT_FORMAT") +" : "+e.getMessage(),null));
			log.error(e);
		}
		catch (Exception e) 
		{
			// Any other failure, such as a refused connection or rejected login, is reported with
			// the exception's own message.
			errors.add(new ConfigurationError(ConfigurationError.Severity.Error, e.getMessage(),null));
			log.error(e);				
		}
		// An empty array means every check passed.
		return errors.toArray(new ConfigurationError[errors.size()]);
	}

	private String getPropertyOrDefault(Properties prop, String key, String def)
	{
		String val = prop.getProperty(key);
		if (val == null|| val.length()==0)
			val = def;
		return val;
	}

}
