/*
 * Sends mail through a GreenMail SMTP server on a free local port, where shop with password secret
 * is the one account. It checks both utilMail modes and shows that a wrong password or an empty
 * mail leaves isSend false. It also checks the integer list parser and utilMailSocket sending one
 * message per connection to several recipients.
 */
package vdcs.util.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

public class utilMailTest {
	private static GreenMail smtp;

	@BeforeClass
	public static void start() {
		// Port 0 lets the system pick a free port; the tests read it back through
		// getSmtp().getPort().
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.withConfiguration(GreenMailConfiguration.aConfig().withUser("shop@example.com", "shop", "secret"));
		smtp.start();
	}

	@AfterClass
	public static void stop() {
		smtp.stop();
	}

	@After
	public void purge() throws Exception {
		// Clears received mail so each test's message counts start at zero.
		smtp.purgeEmailFromAllMailboxes();
	}

	private static utilMail mail(String mode, String password) {
		utilMail m = new utilMail();
		m.setMode(mode);
		m.setSmtpServer("127.0.0.1");
		m.setSmtpPort(smtp.getSmtp().getPort());
		if (password != null) {
			m.setAuthentication(true);
			m.setSmtpUsername("shop");
			m.setSmtpPassword(password);
		}
		m.setFromEmail("shop@example.com");
		m.setFromName("Shop");
		m.addTO("buyer@example.com", "Buyer");
		m.setSubject("订单");
		m.setMessage("已发货");
		return m;
	}

	@Test
	public void bothModesSendThroughAuthenticatedSmtp() throws Exception {
		utilMail mime = mail("mime", "secret");
		mime.doSend();
		utilMail simple = mail("", "secret");
		simple.doSend();
		assertTrue(mime.isSend() && simple.isSend());

		MimeMessage[] got = smtp.getReceivedMessages();
		assertEquals(2, got.length);
		for (int i = 0; i < 2; i++) {
			assertEquals("订单", got[i].getSubject());
			assertEquals("已发货", String.valueOf(got[i].getContent()).trim());
			assertEquals("buyer@example.com", ((InternetAddress) got[i].getRecipients(Message.RecipientType.TO)[0]).getAddress());
		}
	}

	@Test
	public void authenticatesOnlyWhenAskedAndSkipsAnEmptyMail() {
		for (String mode : new String[] { "mime", "" }) {
			utilMail refused = mail(mode, "wrong");
			refused.doSend();
			assertFalse(refused.isSend());
			// With no password, authentication stays off; the server accepts such mail, so isSend
			// is true.
			utilMail open = mail(mode, null);
			open.doSend();
			assertTrue(open.isSend());
		}
		utilMail empty = new utilMail();
		empty.addTO("buyer@example.com");
		empty.doSend();
		assertFalse(empty.isSend());
		// Only the two unauthenticated mails arrive; the refused ones and the empty mail send
		// nothing.
		assertEquals(2, smtp.getReceivedMessages().length);
	}

	@Test
	public void digitsPastTheIntRangeGiveTheDefault() {
		// 99999999999 is past Integer.MAX_VALUE (2147483647) and x is not a number, so both take
		// the default 7.
		assertEquals("[12, 7, 7]", Arrays.toString(utilMailString2Integer.getIntArray("12,99999999999,x", ",", 7)));
	}

	@Test
	public void socketSendsTwiceWithAuthAndListsAllRecipients() throws Exception {
		utilMailSocket s = new utilMailSocket();
		s.setSmtpServer("127.0.0.1");
		s.setSmtpPort(smtp.getSmtp().getPort());
		s.setAuthentication(true);
		s.setSmtpUsername("shop");
		s.setSmtpPassword("secret");
		s.setFrom("<shop@example.com>");
		s.setToArr(new String[] { "<a@example.com>", "<b@example.com>" });
		// createConnect is called again before the second send, which uses the three-argument
		// toSend with null.
		assertTrue(s.createConnect() && s.toSend("主题", "正文"));
		assertTrue(s.createConnect() && s.toSend("second", "body", null));

		MimeMessage[] got = smtp.getReceivedMessages();
		// Two sends to two recipients each give four received copies; the last one comes from the
		// second send.
		assertEquals(4, got.length);
		assertEquals("主题", got[0].getSubject());
		assertEquals("正文", got[0].getContent());
		// Both recipients appear in the To header of one message.
		assertEquals("[a@example.com, b@example.com]", Arrays.toString(got[0].getRecipients(Message.RecipientType.TO)));
		assertEquals("second", got[3].getSubject());
	}
}
