package ch.dunes.mail.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * An SMTP server on 127.0.0.1 for tests: it refuses every recipient, accepts every other command,
 * and records whether a client has said QUIT, which a client does when it closes its connection.
 */
public class RecipientRefusingSmtpServer implements AutoCloseable {

	private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	private volatile boolean quitSaid;

	public RecipientRefusingSmtpServer() throws IOException {
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					new Thread(() -> talk(client)).start();
				}
			} catch (IOException closed) {
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void talk(Socket client) {
		try (Socket socket = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "US-ASCII");
			out.write("220 ready\r\n");
			out.flush();
			for (String line; (line = in.readLine()) != null;) {
				if (line.equals("QUIT")) {
					quitSaid = true;
					out.write("221 bye\r\n");
					out.flush();
					return;
				}
				out.write(line.startsWith("RCPT") ? "550 no such user\r\n" : "250 ok\r\n");
				out.flush();
			}
		} catch (IOException gone) {
		}
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public boolean quitSaid() {
		return quitSaid;
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
