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
			assertTrue(mail.getSubject(), mail.getSubject().matches("OSM2PO-LOG\\[\\d+\\]-WARN"));
			assertTrue(GreenMailUtil.getBody(mail).contains("WARN     tile 7 skipped"));
		} finally {
			config.close();
		}
		// closing sends the rest at once, numbered after all the others
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals("OSM2PO-LOG[" + mails.length + "]-CLOSED", mails[mails.length - 1].getSubject());
		for (MimeMessage mail : mails) {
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
		assertEquals(2, mails.length);
		assertEquals("OSM2PO-LOG[1]-FATAL", mails[0].getSubject());
		assertTrue(GreenMailUtil.getBody(mails[0]).contains("no batch file"));
		assertEquals("OSM2PO-LOG[2]-CLOSED", mails[1].getSubject());
	}

	@Test
	public void anInterruptedSendClosesItsSocketAndKeepsTheInterrupt() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			Thread.currentThread().interrupt();
			assertFalse(new Smtp(null, "logger@localhost", "127.0.0.1", silent.getLocalPort(), false, "logger", "secret")
					.send("OSM2PO-LOG[1]-FATAL", "no batch file", "ops@localhost"));
			// kept, so the sender gives up instead of sending the mail again
			assertTrue(Thread.interrupted());
			Socket socket = silent.accept();
			socket.setSoTimeout(2000);
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	private MimeMessage awaitMailWith(String text) throws Exception {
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
