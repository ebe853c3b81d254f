/*
 * Tests LogMailer against an in-process GreenMail server and Smtp against small hand-made socket
 * servers. A fresh GreenMail on a free port, with a user matching the log.0 settings, starts
 * before each test and stops after it. The mailer tests check which levels are mailed, the subject
 * numbering and the closing mail. The socket tests cover an interrupted send, a server that keeps
 * the connection open after QUIT, and a late reply to the final dot.
 */
package de.cm.osm2po.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.cm.osm2po.Config;
import de.cm.osm2po.service.Smtp;

import jakarta.mail.internet.MimeMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogMailerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GreenMail smtp;

	@Before
	public void startSmtp() {
		// A dynamic port lets tests run beside other servers, and the user and password match
		// log.0.user and log.0.pass.
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		smtp.setUser("logger@localhost", "logger", "secret");
	}

	@After
	public void stopSmtp() {
		smtp.stop();
	}

	@Test
	public void mailsTheCollectedWarningsAndHoldsBackLowerLevels() throws Exception {
		// interval=1 with the 1.5 s sleep below puts the warnings into a later mail than the
		// config's own output.
		Config config = new Config("workDir=" + tmp.getRoot(), "log.0.class=" + LogMailer.class.getName(),
				"log.0.host=127.0.0.1", "log.0.port=" + smtp.getSmtp().getPort(), "log.0.ssltls=false",
				"log.0.user=logger", "log.0.pass=secret", "log.0.from=logger@localhost",
				"log.0.to=ops@localhost", "log.0.interval=1");
		Log log = config.getLog();
		try {
			log.debug("held back");
			// one interval passes first, so whatever the config logged itself is mailed apart
			Thread.sleep(1500);
			log.warn("disk almost full");
			log.debug("held back");
			log.warn("tile 7 skipped");
			MimeMessage mail = awaitMailWith("disk almost full");
			// The subject holds a running number and the level name, here WARN.
			assertTrue(mail.getSubject(), mail.getSubject().matches("OSM2PO-LOG\\[\\d+\\]-WARN"));
			// Both warnings sent within one interval end up in the same mail.
			assertTrue(GreenMailUtil.getBody(mail).contains("WARN     tile 7 skipped"));
		} finally {
			config.close();
		}
		// closing sends the rest at once, numbered after all the others
		MimeMessage[] mails = smtp.getReceivedMessages();
		// The closing mail is numbered after all the others, so its number equals the count of
		// mails.
		assertEquals("OSM2PO-LOG[" + mails.length + "]-CLOSED", mails[mails.length - 1].getSubject());
		for (MimeMessage mail : mails) {
			// No mail may contain the debug text, at any point in the run.
			assertFalse(GreenMailUtil.getBody(mail).contains("held back"));
		}
	}

	@Test
	public void closeLetsTheFatalMailFinishBeforeTheClosedMail() throws Exception {
		Config config = new Config("workDir=" + tmp.getRoot(), "log.0.class=" + LogMailer.class.getName(),
				"log.0.host=127.0.0.1", "log.0.port=" + smtp.getSmtp().getPort(), "log.0.ssltls=false",
				"log.0.user=logger", "log.0.pass=secret", "log.0.from=logger@localhost", "log.0.to=ops@localhost");
		config.getLog().fatal("no batch file");
		config.close();
		MimeMessage[] mails = smtp.getReceivedMessages();
		// Exactly two mails, so close waited for the fatal mail and then sent its own.
		assertEquals(2, mails.length);
		assertEquals("OSM2PO-LOG[1]-FATAL", mails[0].getSubject());
		assertTrue(GreenMailUtil.getBody(mails[0]).contains("no batch file"));
		assertEquals("OSM2PO-LOG[2]-CLOSED", mails[1].getSubject());
	}

	@Test
	public void anInterruptedSendClosesItsSocketAndKeepsTheInterrupt() throws Exception {
		// A server socket that never answers, so the send can only end through the interrupt.
		try (ServerSocket silent = new ServerSocket(0)) {
			// The interrupt is set before send starts.
			Thread.currentThread().interrupt();
			assertFalse(new Smtp(null, "logger@localhost", "127.0.0.1", silent.getLocalPort(), false, "logger", "secret")
					.send("OSM2PO-LOG[1]-FATAL", "no batch file", "ops@localhost"));
			// kept, so the sender gives up instead of sending the mail again
			assertTrue(Thread.interrupted());
			Socket socket = silent.accept();
			socket.setSoTimeout(2000);
			// -1 means the client had already closed its end of the connection.
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	/**
	 * The timeout fails the test if the send hangs waiting for the server to close after QUIT.
	 */
	@Test(timeout = 10000)
	public void aSendEndsWhenTheServerKeepsTheConnectionAfterQuit() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			serveOneMail(server, "250 queued", false);
			assertTrue(sendOneMail(server));
		}
	}

	@Test
	public void aSendTakesOnlyTheReplyToItsOwnCommand() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			// the mail is refused after a pause, while the last reply is still the 250 to RCPT
			serveOneMail(server, "500 rejected", true);
			assertFalse(sendOneMail(server));
		}
	}

	private static boolean sendOneMail(ServerSocket server) {
		return new Smtp(null, "logger@localhost", "127.0.0.1", server.getLocalPort(), false, "logger", "secret")
				.send("OSM2PO-LOG[1]-FATAL", "no batch file", "ops@localhost");
	}

	/**
	 * Answers the commands of one mail, the final dot after a pause with dotReply, and closes the
	 * connection after QUIT only if closeAfterQuit.
	 */
	private static void serveOneMail(ServerSocket server, String dotReply, boolean closeAfterQuit) {
		// Each incoming line is matched on its first word, so message body lines get no reply and
		// only the lone dot gets dotReply.
		String[][] replies = { { "EHLO", "250 fake" }, { "AUTH", "235 ok" }, { "MAIL", "250 ok" },
				{ "RCPT", "250 ok" }, { "DATA", "354 go" }, { ".", dotReply }, { "QUIT", "221 bye" } };
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				OutputStream out = socket.getOutputStream();
				out.write("220 fake\r\n".getBytes());
				for (String line; (line = in.readLine()) != null;) {
					for (String[] reply : replies) {
						if (line.split(" ")[0].equals(reply[0])) {
							// The 100 ms pause applies only to the final dot.
							Thread.sleep(".".equals(line) ? 100 : 0);
							out.write((reply[1] + "\r\n").getBytes());
						}
					}
					if (closeAfterQuit && "QUIT".equals(line)) {
						// Returning leaves the try block, which closes the socket.
						return;
					}
				}
			} catch (Exception e) {
				// the test sees what the client got
			}
		}).start();
	}

	private MimeMessage awaitMailWith(String text) throws Exception {
		// Polls for up to about 5 s (50 rounds of 100 ms) before failing.
		for (int i = 0; i < 50; i++) {
			for (MimeMessage mail : smtp.getReceivedMessages()) {
				if (GreenMailUtil.getBody(mail).contains(text)) {
					return mail;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no mail with " + text);
	}
}
