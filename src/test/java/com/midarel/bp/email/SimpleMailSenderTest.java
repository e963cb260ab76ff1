/*
 * Sends HTML mail through SimpleMailSender to a GreenMail SMTPS server, then reads back what that
 * server received. The server starts on a free port before each test and stops after it. Setup
 * changes two JVM-wide settings: it removes the Conscrypt security provider and replaces the
 * default SSLContext. Teardown restores both, so each test leaves the process as it found it. The
 * mail helper builds a MailSenderInfo aimed at the running server with a given password, and the
 * tests vary only that password and the send method.
 */
package com.midarel.bp.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The HTML mails go through an SMTP-over-SSL server whose host and port are settings, here a
 * server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleMailSenderTest {

    private GreenMail server;
    /**
     * The default context saved before it is replaced, so stopServer can restore it for anything
     * else that runs in the same JVM.
     */
    private SSLContext systemSsl;
    /**
     * Null when Conscrypt was not installed; stopServer reinserts it only when non-null, at
     * position 1 so it is first again.
     */
    private Provider conscrypt;

    @Before
    public void startServer() throws Exception {
        // Robolectric puts Conscrypt first, which refuses the test server's cipher list: both ends
        // use the JDK's own TLS here
        conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        // the test server's certificate is self-signed: trust it for this test only
        systemSsl = SSLContext.getDefault();
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // setDefault is process-wide, not per connection, and stays in place until stopServer
        // runs.
        SSLContext.setDefault(trustAll);

        // dynamicPort picks a free port, so the port has to be read back from the running server,
        // as mail does.
        server = new GreenMail(ServerSetupTest.SMTPS.dynamicPort());
        server.start();
        // The login the sender must present: mail("secret") matches it, and any other password is
        // refused.
        server.setUser("report@bp.test", "report", "secret");
    }

    @After
    public void stopServer() {
        server.stop();
        SSLContext.setDefault(systemSsl);
        if (conscrypt != null) {
            Security.insertProviderAt(conscrypt, 1);
        }
    }

    private MailSenderInfo mail(String password) {
        ServerSetup smtps = server.getSmtps().getServerSetup();
        MailSenderInfo info = new MailSenderInfo();
        // Host and port come from the live server setup rather than constants, because the port is
        // only known after start.
        info.setMailServerHost(smtps.getBindAddress());
        info.setMailServerPort(String.valueOf(smtps.getPort()));
        // Turns on authentication, which wrongPasswordIsRefused relies on.
        info.setValidate(true);
        info.setUserName("report");
        info.setPassword(password);
        info.setFromAddress("report@bp.test");
        info.setToAddress(new String[]{"ann@bp.test", "bob@bp.test"});
        info.setSubject("BP report");
        info.setContent("<h1>120/80</h1>");
        return info;
    }

    @Test
    public void htmlMailReachesEveryAddress() throws Exception {
        assertTrue(SimpleMailSender.sendHtmlMail(mail("secret")));

        MimeMessage[] received = server.getReceivedMessages();
        // One stored copy per recipient, and each copy still names both addresses in To.
        assertEquals(2, received.length);
        MimeMessage message = received[0];
        assertEquals("BP report", message.getSubject());
        assertEquals(2, message.getRecipients(Message.RecipientType.TO).length);
        // The body is multipart even for HTML alone, and its first part carries the content
        // unchanged.
        MimeMultipart body = (MimeMultipart) message.getContent();
        assertTrue(body.getBodyPart(0).isMimeType("text/html"));
        assertEquals("<h1>120/80</h1>", body.getBodyPart(0).getContent());
    }

    @Test
    public void imageMailCarriesTheInlineLogo() throws Exception {
        assertTrue(SimpleMailSender.sendHtmlMailWithImage(RuntimeEnvironment.getApplication(), mail("secret")));

        MimeMultipart body = (MimeMultipart) server.getReceivedMessages()[0].getContent();
        // multipart/related lets the HTML part refer to the image part by its Content-ID.
        assertTrue(body.getContentType().startsWith("multipart/related"));
        assertEquals(2, body.getCount());
        assertTrue(body.getBodyPart(1).isMimeType("image/png"));
        assertEquals("XXX", ((javax.mail.internet.MimeBodyPart) body.getBodyPart(1)).getContentID());
    }

    @Test
    public void wrongPasswordIsRefused() {
        assertTrue(SimpleMailSender.sendHtmlMail(mail("secret")));
        // A refused login makes sendHtmlMail return false rather than throw, and the count stays
        // at 2: only the first send's copies arrived.
        assertFalse(SimpleMailSender.sendHtmlMail(mail("wrong")));
        assertEquals(2, server.getReceivedMessages().length);
    }
}
