/*
 * Builds and sends one plain-text email over SMTP through JavaMail. The setters collect the host,
 * the port (25 by default), the charset (utf-8 by default), optional credentials, the sender,
 * recipients, the subject and the body. send checks the required parts, builds a Session and
 * MimeMessage from them, passes the message to Transport.send and returns its message ID.
 * Addresses are parsed and validated as they are added, so a bad address fails at addTo or setFrom
 * and not at send. Every failure shows up as EmailException.
 */
package vdcs.util.mail.email;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 纯文本邮件：经 JavaMail 以 SMTP 发送
 */
public class SimpleEmail {
    private String hostName;
    private int smtpPort = 25;
    private String charset = "utf-8";
    private String username;
    private String password;
    private InternetAddress from;
    /**
     * Recipients build up across addTo calls, and duplicates are kept; the list is never cleared,
     * so each send goes to everyone added so far.
     */
    private final List<InternetAddress> toList = new ArrayList<InternetAddress>();
    private String subject;
    private String message;

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * A non-null username turns on SMTP auth in send, and both values are supplied through an
     * Authenticator.
     */
    public void setAuthentication(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public SimpleEmail addTo(String email) throws EmailException {
        toList.add(address(email, null));
        return this;
    }

    public SimpleEmail addTo(String email, String name) throws EmailException {
        toList.add(address(email, name));
        return this;
    }

    public SimpleEmail setFrom(String email, String name) throws EmailException {
        from = address(email, name);
        return this;
    }

    public SimpleEmail setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public SimpleEmail setMessage(String message) throws EmailException {
        // Rejects null or empty text; send does not check the body again.
        if (message == null || message.length() == 0) throw new EmailException("Invalid message supplied");
        this.message = message;
        return this;
    }

    public String send() throws EmailException {
        // Checks run in the order host, sender, recipients, so the first missing part is the error
        // reported.
        if (hostName == null || hostName.length() == 0) throw new EmailException("Cannot find valid hostname for mail session");
        if (from == null) throw new EmailException("From address required");
        if (toList.isEmpty()) throw new EmailException("At least one receiver address required");
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", hostName);
        props.setProperty("mail.smtp.port", String.valueOf(smtpPort));
        // Without a username the session gets no Authenticator and mail.smtp.auth is left unset.
        Authenticator auth = null;
        if (username != null) {
            props.setProperty("mail.smtp.auth", "true");
            auth = new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            };
        }
        try {
            MimeMessage msg = new MimeMessage(Session.getInstance(props, auth));
            msg.setFrom(from);
            msg.setRecipients(Message.RecipientType.TO, toList.toArray(new InternetAddress[0]));
            // Subject and body are encoded with the charset in effect when send runs.
            msg.setSubject(subject, charset);
            msg.setText(message, charset);
            msg.setSentDate(new Date());
            // saveChanges fills in headers including Message-ID, which getMessageID returns below.
            msg.saveChanges();
            Transport.send(msg);
            return msg.getMessageID();
        } catch (MessagingException e) {
            // MessagingException is wrapped so callers handle a single exception type.
            throw new EmailException(e);
        }
    }

    private InternetAddress address(String email, String name) throws EmailException {
        try {
            InternetAddress a = new InternetAddress(email);
            // The display name is encoded with the charset in effect when the address is added, so
            // setCharset has to come before addTo or setFrom to affect names.
            if (name != null && name.length() > 0) a.setPersonal(name, charset);
            // validate checks the address syntax; any failure here, including an unsupported
            // charset for the name, becomes EmailException.
            a.validate();
            return a;
        } catch (Exception e) {
            throw new EmailException(e);
        }
    }
}
