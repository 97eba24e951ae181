package ch.dunes.mail.sdk;

import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.util.EncryptHelper;
import ch.dunes.vso.sdk.api.PluginExecutionException;
import ch.dunes.vso.sdk.helper.SDKHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Builds a multipart mail and sends it over SMTP. Settings start from the "Mail" plugin properties
 * and can be overridden through the setters before sendMessage.
 */
public class EmailMessage {

	private static final String UTF8_PARAM = "UTF-8";

	private static final int DEFAULT_PORT = 25;

	private String m_fromAddress;
	private String m_toAddress;
	private String m_bccAddress;
	private String m_ccAddress;
	private String m_subject;
	private String m_smtpHost;
	private String m_fromName;
	private String m_userName;
	private String m_password;
	private int m_port = DEFAULT_PORT;

	private MimeMultipart contents;

	public EmailMessage() {
		this.m_toAddress = null;
		this.m_fromAddress = null;
		this.m_fromName = null;
		this.m_ccAddress = null;
		this.m_bccAddress = null;
		this.m_subject = null;
		this.m_smtpHost = null;
		m_userName = null;
		m_password = null;
		// Parts added through addMimePart collect here, and sendMessage refuses to send while this
		// is empty.
		contents = new MimeMultipart();
		loadDefaults();
	}

	/**
	 * If the properties fail to load or are empty, every field keeps its constructor value and the
	 * port stays 25. A missing or non-numeric smtp.port falls back to 25. The stored password is
	 * decrypted, and if that fails no password is used, so sendMessage requests auth only when a
	 * username is set.
	 */
	private void loadDefaults() {
		Properties prop;
		try {
			prop = SDKHelper.loadPropertiesForPluginName("Mail");
		} catch (Exception e) {
			prop = null;
		}
		if (prop != null && prop.size() > 0) {
			this.m_userName = prop.getProperty("smtp.username");
			this.m_smtpHost = prop.getProperty("smtp.host");
			try {
				this.m_port = Integer
						.parseInt(prop.getProperty("smtp.port"));
			} catch (Exception ex) {
				this.m_port = DEFAULT_PORT;
			}
			this.m_fromAddress = prop.getProperty("from.address");
			this.m_fromName = prop.getProperty("from.name");
			if (prop.getProperty("smtp.password") != null) {
				try {
					this.m_password = EncryptHelper.decrypt(prop
							.getProperty("smtp.password"));
				} catch (Exception e) {
					this.m_password = null;
				}
			} else {
				this.m_password = null;
			}
		}
	}

	/**
	 * Gets the m_fromAddress property.
	 * 
	 * @return The from address.
	 */
	public String getFromAddress() {
		return m_fromAddress;
	}

	/**
	 * Sets the m_fromAddress property.
	 * 
	 * @param value
	 *            The from address.
	 */
	public void setFromAddress(String value) {
		this.m_fromAddress = value;
	}

	/**
	 * Gets the m_bccAddress property.
	 * 
	 * @return The Bcc address.
	 */
	public String getBccAddress() {
		return m_bccAddress;
	}

	/**
	 * Sets the m_BccAddress property.
	 * 
	 * @param value
	 *            The Bcc address.
	 */
	public void setBccAddress(String value) {
		this.m_bccAddress = value;
	}

	/**
	 * Gets the m_fromName property.
	 * 
	 * @return The from name.
	 */
	public String getFromName() {
		return m_fromName;
	}

	/**
	 * Sets the fromName property.
	 * 
	 * @param value
	 *            The from name.
	 */
	public void setFromName(String value) {
		this.m_fromName = value;
	}

	/**
	 * Gets the m_ccAddress property.
	 * 
	 * @return The Cc address.
	 */
	public String getCcAddress() {
		return m_ccAddress;
	}

	/**
	 * Sets the m_ccAddress property.
	 * 
	 * @param value
	 *            The Cc address.
	 */
	public void setCcAddress(String value) {
		this.m_ccAddress = value;
	}

	/**
	 * Gets the toAddress property.
	 * 
	 * @return The to address.
	 */
	public String getToAddress() {
		return m_toAddress;
	}

	/**
	 * Sets the m_toAddress property.
	 * 
	 * @param value
	 *            The to address.
	 */
	public void setToAddress(String value) {
		this.m_toAddress = value;
	}

	/**
	 * Gets the smtpHost property.
	 * 
	 * @return The SMTP host name.
	 */
	public String getSmtpHost() {
		return m_smtpHost;
	}

	/**
	 * Sets the m_smtpHost property.
	 * 
	 * @param value
	 *            The SMTP host name.
	 */
	public void setSmtpHost(String value) {
		this.m_smtpHost = value;
	}

	/**
	 * Gets the username property.
	 * 
	 * @return The SMTP username.
	 */
	public String getUsername() {
		return m_userName;
	}

	/**
	 * Sets the m_userName property.
	 * 
	 * @param username
	 *            The SMTP username.
	 */
	public void setUsername(String username) {
		this.m_userName = username;
	}

	/**
	 * Gets the password property.
	 * 
	 * @return The SMTP password.
	 */
	public String getPassword() {
		return m_password;
	}

	/**
	 * Sets m_password property.
	 * 
	 * @param value
	 *            The SMTP password.
	 */
	public void setPassword(String value) {
		this.m_password = value;
	}

	/**
	 * Gets the m_port property.
	 * 
	 * @return The SMTP port number.
	 */
	public int getSmtpPort() {
		return m_port;
	}

	/**
	 * Sets the m_port property.
	 * 
	 * @param val
	 *            the SMTP port number.
	 */
	public void setSmtpPort(int val) {
		this.m_port = val;
	}

	/**
	 * Add new body part to the mail.
	 * 
	 * @param content
	 *            body part content.
	 * @param mimeType
	 *            content MIME type.
	 * @throws MessagingException
	 *             if mail is not valid
	 * @throws IOException
	 */
	public void addMimePart(Object content, String mimeType)
			throws MessagingException, IOException {
		// A null type defaults to plain text.
		if (mimeType == null) {
			mimeType = "text/plain";
		}

		// MimeAttachment content becomes its own base64 part carrying the attachment's file name.
		// Any other object goes to setContent with the given type.
		if (content instanceof MimeAttachment) {
			MimeAttachment mimeAttachement = (MimeAttachment) content;
			MimeBodyPart part = createMimeAttachmentBodyPart(mimeAttachement);
			contents.addBodyPart(part);
		} else {
			MimeBodyPart part = new MimeBodyPart();
			// Now set the actual message
			part.setContent(content, mimeType);
			contents.addBodyPart(part);
		}
	}

	protected MimeBodyPart createMimeAttachmentBodyPart(MimeAttachment attachment)
			throws MessagingException, IOException {
		// These headers declare the body as already base64-encoded, so the encoded bytes passed to
		// the MimeBodyPart constructor are stored as they are.
		InternetHeaders ih = new InternetHeaders();
		ih.addHeader("Content-Type", attachment.getMimeType());
		ih.addHeader("Content-Transfer-Encoding", "BASE64");
		// The raw length is only a starting capacity. Base64 output is about a third larger, for
		// example 300 bytes become 400 characters plus line breaks.
		ByteArrayOutputStream pout = new ByteArrayOutputStream(
				attachment.getContent().length);
		OutputStream b64Stream = MimeUtility.encode(pout, "BASE64");

		b64Stream.write(attachment.getContent());
		b64Stream.flush();
		// Close the encoder before reading pout, so the last partial group and its padding have
		// been written.
		b64Stream.close();

		MimeBodyPart att = new MimeBodyPart(ih, pout.toByteArray());
		att.addHeader("Content-Type", attachment.getMimeType());
		att.setFileName(attachment.getName());

		return att;
	}

	/**
	 * Try to send the message.
	 */
	public void sendMessage() throws PluginExecutionException, MessagingException {
		// Checks run in this order: recipient, host (the field or the mail.smtp.host system
		// property), subject, sender, then at least one part. Only the first missing one is
		// reported.
		if (m_toAddress == null)
			throw new PluginExecutionException(
					"missing mandatory field 'toAddress'");
		if (m_smtpHost == null && System.getProperty("mail.smtp.host") == null)
			throw new PluginExecutionException(
					"missing mandatory field 'smtpHost'");
		if (m_subject == null)
			throw new PluginExecutionException(
					"missing mandatory field 'subject'");
		if (m_fromAddress == null)
			throw new PluginExecutionException(
					"missing mandatory field 'fromAddress'");
		if (contents.getCount() == 0)
			throw new PluginExecutionException("No content in mail");

		String _smtpHost;
		if (m_smtpHost == null) {
			_smtpHost = System.getProperty("mail.smtp.host");
		} else {
			_smtpHost = m_smtpHost;
		}

		// The sender display name falls back to a fixed label. The Reply-To name below uses
		// m_fromName unchanged, which may be null.
		String fromName = "vCenter Orchestrator";
		if (m_fromName != null) {
			fromName = m_fromName;
		}

		Properties props = new Properties();
		props.setProperty("mail.smtp.host", _smtpHost);
		// Auth is requested only when a non-empty username or password is present.
		if ((m_userName != null && m_userName.length() > 0)
				|| (m_password != null && m_password.length() > 0)) {
			props.setProperty("mail.smtp.auth", "true");
		}
		Session session = Session.getInstance(props, null);

		try {
			Address[] replyToList = { new InternetAddress(m_fromAddress, this.m_fromName, UTF8_PARAM) };

			MimeMessage newMessage = new MimeMessage(session);
			newMessage.setFrom(new InternetAddress(m_fromAddress, fromName, UTF8_PARAM));
			
			newMessage.setReplyTo(replyToList);
			newMessage.setRecipients(Message.RecipientType.TO,
					getAddressesList(m_toAddress, "to"));

			// The envelope recipients passed to Transport come from this joined string, not from
			// the headers. For example, To "a@x,b@x" with Bcc "c@x" gives three envelope
			// addresses.
			String sendAddress = m_toAddress;
			if (m_ccAddress != null) {
				newMessage.setRecipients(Message.RecipientType.CC,
						getAddressesList(m_ccAddress, "cc"));
				sendAddress += "," + m_ccAddress;
			}
			if (m_bccAddress != null) {
				newMessage.setRecipients(Message.RecipientType.BCC,
						getAddressesList(m_bccAddress, "bcc"));
				sendAddress += "," + m_bccAddress;
			}
			newMessage.setSubject(m_subject, UTF8_PARAM);
			newMessage.setSentDate(new Date());
			newMessage.setContent(this.contents);

			Transport transport = session.getTransport("smtp");
			// Host, port and credentials are passed explicitly. A null username and password
			// connect without login.
			transport.connect(_smtpHost, m_port, m_userName, m_password);
			try {
				transport.sendMessage(newMessage, getAddressesList(sendAddress,"all"));
			} finally {
				transport.close();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new PluginExecutionException("Cannot send mail : "
					+ ex.getMessage());
		}
	}

	/**
	 * Splits on commas only, without trimming. StringTokenizer skips empty tokens, so "a@x,,b@x"
	 * yields two addresses. Each address also serves as its own display name.
	 */
	private Address[] getAddressesList(String to, String addressType) throws PluginExecutionException {
		Vector<InternetAddress> addressList = new Vector<InternetAddress>();
		StringTokenizer tokenizer = new StringTokenizer(to, ",");

		while (tokenizer.hasMoreTokens()) {
			String addr = tokenizer.nextToken();
			try {
				addressList.add(new InternetAddress(addr, addr, UTF8_PARAM));
			} catch (UnsupportedEncodingException e) {
				throw new PluginExecutionException(
						"Mail plug-in does not support utf-8 encoding for mail address");
			}
		}
		Address[] addresses = new Address[addressList.size()];
		addressList.toArray(addresses);
		return addresses;
	}

	/**
	 * Set the subject of the mail.
	 * 
	 * @param val
	 *            Subject of the message
	 */

	public void setSubject(String val) {
		this.m_subject = val;
	}

	/**
	 * Get the subject of the mail.
	 * 
	 * @return Subject of the message
	 */

	public String getSubject() {
		return this.m_subject;
	}

}
