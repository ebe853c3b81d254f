package de.cm.osm2po.service;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Smtp {

	private Charset UTF8 = Charset.forName("UTF-8");
	private OutputStream out;
	private SmtpResponse in;

	private final Log log;
	private final String from, host;
	private final int port;
	private final boolean ssltls;
	private final String userpass;
	private boolean sending;

	public Smtp(Log log, String from, String host, int port, boolean ssltls, String user, String pass){
		if(null == log){
			log = Log.empty();
		}
		this.sending = false;
		this.log = log;
		this.from = from;
		this.host = host;
		this.port = port;
		this.ssltls = ssltls;
		// AUTH PLAIN credentials are NUL, user, NUL, password with an empty authorization
		// identity, then Base64-encoded once here for reuse on every send.
		String userpass = '\0' + user + '\0' + pass;
		this.userpass = Base64.encodeMime(userpass.getBytes());
	}

	public boolean isSending() {
		return sending;
	}

	public synchronized boolean send(String subject, String message, String to, String ...bccs) {
		this.sending = true;
		boolean sent = false;
		Socket smtpSocket = null;
		try {
			if (ssltls) {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, null, null);
				SSLSocketFactory sf = sslContext.getSocketFactory();
				smtpSocket = sf.createSocket(host, port);
				// The handshake, at the first read, then checks the certificate against the host.
				SSLParameters sslParams = ((SSLSocket) smtpSocket).getSSLParameters();
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				((SSLSocket) smtpSocket).setSSLParameters(sslParams);
			} else {
				smtpSocket = new Socket(host, port);
			}
			this.out = smtpSocket.getOutputStream();
			this.in = new SmtpResponse(log, smtpSocket.getInputStream());
			in.start();
			// Without the 220 greeting, the whole mail exchange is skipped but QUIT is still sent.
			if ("220".equals(in.waitFor("220"))) {
				sendAndWait("EHLO", "250");
				// Listing 535 lets a rejected login return at once instead of waiting out the full
				// 3000 ms timeout.
				if ("235".equals(sendAndWait("AUTH PLAIN "+userpass, "235","535"))) {

					sendAndWait("MAIL From:<" + from + ">", "250");
					for (String rcpt : to.split(",")) {
						sendAndWait("RCPT To:<" + rcpt.trim() + ">", "250");
					}

					if (bccs != null) {
						for (String bcc : bccs) {
							sendAndWait("RCPT To:<" + bcc + ">", "250");
						}
					}

					// No prefix is given, so waitFor returns null at once and the header lines
					// follow without waiting for the 354 reply.
					sendAndWait("DATA");

					sendAndWait("X-Mailer:routing-service.example");
					sendAndWait("Content-Type: text/plain; charset=utf-8");
					sendAndWait("From: " + from);
					sendAndWait("To: " + to);
					sendAndWait("Subject:" + subject);
					// The empty line ends the header block; everything after it is body.
					sendAndWait("");
					// A body line starting with a dot gets a second one, so no line of it ends DATA.
					sendAndWait(message.replaceAll("(?m)^\\.", ".."));
					sendAndWait("");

					// A lone "." ends DATA. Only a 250 reply counts as sent; 500 just ends the
					// wait early.
					sent = "250".equals(sendAndWait(".","250","500"));
				}
			}
			sendAndWait("QUIT", "221");
			in.interrupt();
			// This returns once the reader thread's readLine loop has ended, or after 3000 ms if the
			// server keeps the connection open; closing the socket below then ends the reader.
			in.join(3000);
			// Reply lines starting with 5 are permanent SMTP failures and are logged as warnings.
			for(String s : in.flush()){
				if(s.startsWith("5")){
					log.warn(s);
				} else {
					log.debug(s);
				}
			}
		} catch (InterruptedException ie){
			log.warn(Smtp.class.getSimpleName()+" interrupted");
			// Kept for the caller, so that an interrupted mail is not sent again.
			Thread.currentThread().interrupt();
		} catch (Throwable t){
			log.error(t);
		} finally {
			// Closing the socket also ends a reader thread still blocked in readLine.
			try {
				if (smtpSocket != null) smtpSocket.close();
			} catch (Exception e) {
				log.error(e);
			}
		}
		this.sending = false;
		return sent;
	}

	private String sendAndWait(String smtpMessage, String... prefix) throws Exception {
		in.known = in.protocol.size();
		out.write((smtpMessage + "\r\n").getBytes(UTF8));
		return in.waitFor(prefix);
	}

	static private class SmtpResponse extends Thread {

		private Log log;
		private BufferedReader br;
		private Deque<String> protocol;
		// Lines already read when the last command was sent; only later lines answer it.
		private int known;

		private SmtpResponse(Log log, InputStream is) {
			this.log = log;
			this.br = new BufferedReader(new InputStreamReader(is));
			this.protocol = new LinkedBlockingDeque<>();
		}

		public void run() {
			try {
				String s;
				while ((s = br.readLine()) != null) {
					protocol.add(s);
				}
			} catch (Exception e) {
				log.error(e);
			}
		}

		private String waitFor(String ...prefix) throws Exception {
			return waitFor(3000, prefix);
		}

		/**
		 * Polls every 10 ms. The default 3000 ms gives about 300 checks. Returns null on timeout,
		 * and the caller then carries on regardless.
		 */
		private String waitFor(long maxWait, String ...prefix) throws Exception {
			if (prefix != null && prefix.length > 0) {
				while (maxWait > 0) {
					if (protocol.size() > known) {
						for (String p : prefix) {
							// Only the newest line is tested, once it came after the command. A
							// multi-line "250-" reply already matches "250".
							if (protocol.peekLast().startsWith(p)) {
								return p;
							}
						}
					}
					Thread.sleep(10);
					maxWait -= 10;
				}
			}
			return null;
		}

		public List<String> flush() throws Exception {
			List<String> list = new ArrayList<>();
			list.addAll(protocol);
			protocol.clear();
			return list;
		}
	}
}
