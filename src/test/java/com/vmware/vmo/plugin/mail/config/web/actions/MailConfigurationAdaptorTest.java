/*
 * Checks MailConfigurationAdaptor, the settings page of plug-in "Mail": what saveConfiguration
 * writes to a stream or to Mail.xml under plugins.config.dir, what loadConfiguration gives back,
 * and which single error validateConfiguration reports for each broken setting. Each test gets a
 * fresh temporary folder as plugins.config.dir and a GreenMail SMTP server on a free port with one
 * account. The helpers page and loaded build pages in the two ways the tests need: fully set
 * without reading anything, or freshly loaded from a stream or, with null, from the stored file.
 */
package com.vmware.vmo.plugin.mail.config.web.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.dunes.vso.sdk.conf.ConfigurationError;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailConfigurationAdaptorTest {

	@Rule
	public TemporaryFolder conf = new TemporaryFolder();

	@Rule
	public GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort())
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("mailer", "s3cret"));

	@Before
	public void useTemporarySettings() {
		// The property is JVM-wide and is not reset afterwards, so it is set again before each
		// test.
		System.setProperty("plugins.config.dir", conf.getRoot().getPath());
	}

	/**
	 * Nothing is loaded, so every field comes from here; the port stays a string so tests can pass
	 * an empty or non-numeric one.
	 */
	private static MailConfigurationAdaptor page(String port) {
		MailConfigurationAdaptor page = new MailConfigurationAdaptor();
		page.setPluginName("Mail");
		page.setUseDefaultMail(true);
		page.setHost("127.0.0.1");
		page.setPort(port);
		page.setUsername("mailer");
		page.setPassword("s3cret");
		page.setFromAddress("ops@example.org");
		page.setFromName("Ops");
		return page;
	}

	private static MailConfigurationAdaptor loaded(InputStream stream) throws Exception {
		MailConfigurationAdaptor page = new MailConfigurationAdaptor();
		page.setPluginName("Mail");
		page.loadConfiguration(stream);
		return page;
	}

	/**
	 * Same order as the expected lists: host, port, username, password, sender address, sender
	 * name.
	 */
	private static List<String> fields(MailConfigurationAdaptor page) {
		return Arrays.asList(page.getHost(), page.getPort(), page.getUsername(), page.getPassword(),
				page.getFromAddress(), page.getFromName());
	}

	@Test
	public void savedSettingsLoadBackWithThePasswordEncryptedAtRest() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Saved to a stream with an empty port, which loads back below as 25.
		page("").saveConfiguration(out);
		// Saved to Mail.xml with another port, so the two loads below can tell the stream and the
		// file apart.
		page("2525").saveConfiguration(null);
		String stored = new String(Files.readAllBytes(conf.getRoot().toPath().resolve("Mail.xml")), "UTF-8");
		// The file holds the password key but never the password as typed, and the stream likewise
		// omits it in clear text.
		assertTrue(stored.contains("smtp.password") && !stored.contains("s3cret"));
		assertFalse(out.toString("UTF-8").contains("s3cret"));

		// Both copies load back with the password decrypted to what was typed.
		MailConfigurationAdaptor fromStream = loaded(new ByteArrayInputStream(out.toByteArray()));
		assertTrue(fromStream.isUseDefaultMail());
		assertEquals(Arrays.asList("127.0.0.1", "25", "mailer", "s3cret", "ops@example.org", "Ops"), fields(fromStream));
		MailConfigurationAdaptor fromFile = loaded(null);
		assertTrue(fromFile.isUseDefaultMail());
		assertEquals(Arrays.asList("127.0.0.1", "2525", "mailer", "s3cret", "ops@example.org", "Ops"), fields(fromFile));
	}

	@Test
	public void absentOffOrUndecryptableSettingsLoadAsPlaceholders() throws Exception {
		// Nothing has been saved in this test's folder yet, so loading gives the built-in defaults
		// with mail off.
		MailConfigurationAdaptor absent = loaded(null);
		assertFalse(absent.isUseDefaultMail());
		assertEquals(Arrays.asList("mail.example.org", "25", "", "", "administrator@example.org", "VMO Example"),
				fields(absent));

		// Saved on, then saved off over it: loading shows that the off flag replaces the earlier
		// one rather than being skipped.
		page("25").saveConfiguration(null);
		MailConfigurationAdaptor off = page("25");
		off.setUseDefaultMail(false);
		off.saveConfiguration(null);
		assertFalse(loaded(null).isUseDefaultMail());

		// Key=value text whose password was not encrypted by this setup; decrypting it fails, the
		// password loads as an empty string, and the page still reads as on although the text
		// holds no such flag.
		String foreign = "smtp.host=127.0.0.1\nsmtp.password=czNjcmV0\n";
		MailConfigurationAdaptor undecryptable = loaded(new ByteArrayInputStream(foreign.getBytes("UTF-8")));
		assertTrue(undecryptable.isUseDefaultMail());
		assertEquals("", undecryptable.getPassword());
	}

	/**
	 * Expects exactly one Error whose message starts with the given text; the full message is the
	 * assertion text, so a mismatch shows it.
	 */
	private static void assertOneError(MailConfigurationAdaptor page, String message) {
		ConfigurationError[] errors = page.validateConfiguration();
		assertEquals(1, errors.length);
		assertEquals(ConfigurationError.Severity.Error, errors[0].getSeverity());
		assertTrue(errors[0].getMessage(), errors[0].getMessage().startsWith(message));
	}

	@Test
	public void validationReportsTheFailingStep() throws Exception {
		MailConfigurationAdaptor page = page(String.valueOf(greenMail.getSmtp().getPort()));
		// Good settings give an empty array, but mail turned off gives null, so callers must check
		// for null before reading the length.
		assertEquals(0, page.validateConfiguration().length);
		page.setUseDefaultMail(false);
		assertNull(page.validateConfiguration());
		page.setUseDefaultMail(true);

		// Every step below keeps the wrong password, so a host or port error being the only one
		// reported shows that those checks run, and stop, before the login.
		page.setPassword("wrong");
		assertOneError(page, "535");
		page.setHost("no-such-host.invalid");
		// Names under .invalid never resolve, so the host lookup fails.
		assertOneError(page, "Unknown SMTP host : no-such-host.invalid");
		page.setHost("127.0.0.1");
		// With the host valid again, the non-numeric port is the first thing to fail.
		page.setPort("abc");
		assertOneError(page, "The SMTP port is not a number : ");
		// A port released at once has nothing listening, so the connection attempt fails and is
		// reported as unreachable before any login.
		try (ServerSocket socket = new ServerSocket(0)) {
			page.setPort(String.valueOf(socket.getLocalPort()));
		}
		assertOneError(page, "Cannot reach 127.0.0.1:" + page.getPort());
	}
}
