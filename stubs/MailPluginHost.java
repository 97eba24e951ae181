import ch.dunes.mail.sdk.EmailMessage;
import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.vso.sdk.api.PluginExecutionException;
import ch.dunes.vso.sdk.conf.ConfigurationError;
import ch.dunes.vso.sdk.conf.WebConfigurationAdaptor;

import com.vmware.vmo.plugin.mail.config.web.actions.MailConfigurationAdaptor;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Stand-in for the orchestration server that loads the mail plug-in, doing the host's part and no
 * more: its configuration page for plug-in "Mail" (show, configure) and a workflow that sends a
 * mail (send). Settings live under the system property plugins.config.dir.
 */
public class MailPluginHost {

	private static final String USAGE = "usage: show | configure <host> <port> <username> <password> <fromAddress> <fromName>"
			+ " | configure off | send key=value...";

	public static void main(String[] args) throws Exception {
		// exec:java hands an empty entry of -Dexec.arguments on as null; the host's page gives "".
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				args[i] = "";
			}
		}
		String command = args.length > 0 ? args[0] : "";
		boolean ok;
		if (command.equals("show") && args.length == 1) {
			ok = show();
		} else if (command.equals("configure") && (args.length == 7 || args.length == 2 && args[1].equals("off"))) {
			ok = configure(args);
		} else if (command.equals("send")) {
			ok = send(args);
		} else {
			System.err.println(USAGE);
			ok = false;
		}
		if (!ok) {
			System.exit(1);
		}
	}

	private static MailConfigurationAdaptor openPage() throws Exception {
		MailConfigurationAdaptor page = new MailConfigurationAdaptor();
		WebConfigurationAdaptor adaptor = page;
		adaptor.setPluginName("Mail");
		adaptor.loadConfiguration(null);
		return page;
	}

	private static boolean show() throws Exception {
		MailConfigurationAdaptor page = openPage();
		System.out.println("useDefaultMail: " + page.isUseDefaultMail());
		System.out.println("host: " + page.getHost());
		System.out.println("port: " + page.getPort());
		System.out.println("username: " + page.getUsername());
		System.out.println("fromAddress: " + page.getFromAddress());
		System.out.println("fromName: " + page.getFromName());
		return true;
	}

	private static boolean configure(String[] args) throws Exception {
		MailConfigurationAdaptor page = openPage();
		page.setUseDefaultMail(args.length == 7);
		if (args.length == 7) {
			page.setHost(args[1]);
			page.setPort(args[2]);
			page.setUsername(args[3]);
			page.setPassword(args[4]);
			page.setFromAddress(args[5]);
			page.setFromName(args[6]);
		}
		WebConfigurationAdaptor adaptor = page;
		adaptor.saveConfiguration(null);
		ConfigurationError[] errors = adaptor.validateConfiguration();
		if (errors == null) {
			System.out.println("saved; mail off");
			return true;
		}
		System.out.println("saved; " + errors.length + " error(s)");
		for (ConfigurationError error : errors) {
			System.out.println(error.getSeverity() + ": " + error.getMessage());
		}
		return errors.length == 0;
	}

	private static boolean send(String[] args) throws Exception {
		EmailMessage mail = new EmailMessage();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			String key = eq < 0 ? "" : args[i].substring(0, eq);
			String value = args[i].substring(eq + 1);
			switch (key) {
			case "toAddress": mail.setToAddress(value); break;
			case "ccAddress": mail.setCcAddress(value); break;
			case "bccAddress": mail.setBccAddress(value); break;
			case "subject": mail.setSubject(value); break;
			case "smtpHost": mail.setSmtpHost(value); break;
			case "smtpPort": mail.setSmtpPort(Integer.parseInt(value)); break;
			case "username": mail.setUsername(value); break;
			case "password": mail.setPassword(value); break;
			case "fromAddress": mail.setFromAddress(value); break;
			case "fromName": mail.setFromName(value); break;
			case "text": mail.addMimePart(value, "text/plain; charset=UTF-8"); break;
			case "html": mail.addMimePart(value, "text/html; charset=UTF-8"); break;
			case "attach":
				File file = new File(value);
				String type = URLConnection.guessContentTypeFromName(file.getName());
				mail.addMimePart(new MimeAttachment(file.getName(), type == null ? "application/octet-stream" : type,
						Files.readAllBytes(file.toPath())), null);
				break;
			default:
				System.err.println("unknown " + args[i] + "; " + USAGE);
				return false;
			}
		}
		try {
			mail.sendMessage();
		} catch (PluginExecutionException e) {
			System.out.println(e.getMessage());
			return false;
		}
		System.out.println("sent");
		return true;
	}
}
