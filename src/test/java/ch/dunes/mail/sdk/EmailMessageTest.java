/*
 * Runs EmailMessage against an in-process GreenMail SMTP server that listens on a free port and
 * knows one account. Before each test, plugins.config.dir is set to a temporary folder, so the
 * settings that storeSettings writes through MailConfigurationAdaptor stay apart between tests.
 * The first test relies on a message with no SMTP fields of its own taking host, port, login and
 * sender from those saved settings. The second test saves nothing, so every field must be set on
 * the message itself, and failure collects the error text that sendMessage reports.
 */
package ch.dunes.mail.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.vso.sdk.api.PluginExecutionException;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.vmware.vmo.plugin.mail.config.web.actions.MailConfigurationAdaptor;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EmailMessageTest {

	/**
	 * Gives each test a new empty folder and deletes it afterwards, so settings saved by one test
	 * never reach the next.
	 */
	@Rule
	public TemporaryFolder conf = new TemporaryFolder();

	/**
	 * Starts SMTP on a free port before each test and stops it afterwards; only the account
	 * configured here can log in, so a wrong password draws a 535 reply.
	 */
	@Rule
	public GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort())
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("mailer", "s3cret"));

	@Before
	public void useTemporarySettings() {
		// The property is JVM-wide and is not reset after a test, so it must be set again for
		// every test before any settings are read or saved.
		System.setProperty("plugins.config.dir", conf.getRoot().getPath());
	}

	/** Saves the "Mail" settings as the host's configuration page does. */
	private void storeSettings(String password) throws Exception {
		MailConfigurationAdaptor page = new MailConfigurationAdaptor();
		page.setPluginName("Mail");
		// Reads the stored settings first, as the page does when opened; in a fresh folder there
		// are none, and the second call in a test reads back the first save.
		page.loadConfiguration(null);
		page.setUseDefaultMail(true);
		page.setHost("127.0.0.1");
		// The server's port changes from run to run, so it is read from the running server.
		page.setPort(String.valueOf(greenMail.getSmtp().getPort()));
		page.setUsername("mailer");
		page.setPassword(password);
		page.setFromAddress("ops@example.org");
		page.setFromName("Ops");
		// A null stream writes the plug-in's stored file, which is where a message with empty SMTP
		// fields gets its host, login and sender.
		page.saveConfiguration(null);
	}

	/**
	 * Returns the message of the PluginExecutionException thrown by sendMessage and fails the test
	 * if sending succeeds; other exceptions propagate, and the return after fail is there only
	 * because fail always throws.
	 */
	private static String failure(EmailMessage mail) throws Exception {
		try {
			mail.sendMessage();
		} catch (PluginExecutionException e) {
			return e.getMessage();
		}
		fail("sent");
		return null;
	}

	@Test
	public void sendsToEveryRecipientWithStoredSettingsAndAuth() throws Exception {
		storeSettings("s3cret");
		// Includes a zero byte and 255 so the comparison below shows that binary content arrives
		// unchanged.
		byte[] bytes = { 0, 1, 2, (byte) 255, 'x' };
		EmailMessage mail = new EmailMessage();
		// Two comma-separated addresses; each is checked below as a recipient of its own.
		mail.setToAddress("a@example.org,b@example.org");
		mail.setCcAddress("c@example.org");
		mail.setBccAddress("d@example.org");
		mail.setSubject("Report");
		mail.addMimePart("Hello", "text/plain");
		// The attachment is the second part, which the index 1 below relies on; its MIME type
		// comes from the MimeAttachment, with null passed here.
		mail.addMimePart(new MimeAttachment("report.bin", "application/octet-stream", bytes), null);
		mail.sendMessage();

		// GreenMail creates a mailbox for each address it delivers to, so the Cc and Bcc
		// recipients can be looked up like the To ones; each must hold exactly one copy.
		for (String to : new String[] { "a@example.org", "b@example.org", "c@example.org", "d@example.org" }) {
			GreenMailUser user = greenMail.getUserManager().getUserByEmail(to);
			List<StoredMessage> inbox = greenMail.getManagers().getImapHostManager().getInbox(user).getMessages();
			assertEquals(to, 1, inbox.size());
			MimeMessage received = inbox.get(0).getMimeMessage();
			// Sender name and address come from the saved settings, joined as the name, then the
			// address in angle brackets.
			assertEquals("Ops <ops@example.org>", received.getFrom()[0].toString());
			BodyPart attachment = ((Multipart) received.getContent()).getBodyPart(1);
			assertEquals("report.bin", attachment.getFileName());
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			attachment.getDataHandler().writeTo(content);
			assertArrayEquals(bytes, content.toByteArray());
		}

		// Overwrites the saved file with a wrong password; the next message reads the new
		// settings, so the server refuses the login and its 535 reply follows the constant prefix.
		storeSettings("wrong");
		mail = new EmailMessage();
		mail.setToAddress("a@example.org");
		mail.setSubject("Report");
		mail.addMimePart("Hello", null);
		assertTrue(failure(mail).startsWith("Cannot send mail : 535"));
	}

	@Test
	public void reportsTheFirstMissingFieldThenServerFailure() throws Exception {
		// No settings are saved in this test, so the checks see only what is set on the message;
		// each call reports just the first missing field, in the order toAddress, smtpHost,
		// subject, fromAddress.
		EmailMessage mail = new EmailMessage();
		assertEquals("missing mandatory field 'toAddress'", failure(mail));
		mail.setToAddress("a@example.org");
		assertEquals("missing mandatory field 'smtpHost'", failure(mail));
		mail.setSmtpHost("127.0.0.1");
		assertEquals("missing mandatory field 'subject'", failure(mail));
		mail.setSubject("Report");
		assertEquals("missing mandatory field 'fromAddress'", failure(mail));
		mail.setFromAddress("ops@example.org");
		// Content is checked only after all mandatory fields are present.
		assertEquals("No content in mail", failure(mail));
		mail.addMimePart("Hello", null);
		// Binds a free port and releases it at once, so nothing should be listening there when the
		// message is sent, and the connection fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			mail.setSmtpPort(socket.getLocalPort());
		}
		// Only the prefix is compared, since the rest is the underlying error text.
		assertTrue(failure(mail).startsWith("Cannot send mail : "));
	}
}
