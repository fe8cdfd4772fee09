package vdcs.util.mail;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import vdcs.util.mail.email.EmailException;
import vdcs.util.mail.email.SimpleEmail;
import vdcs.util.utilTree;

/**
 * 邮件发送<br>
 * 使用方法<br>
 * <pre>
 *   utilMail mail = new utilMail();
 *
 *   mail.setAuthentication(true);
 *   mail.setSmtpServer("smtp.163.com");
 *   mail.setSmtpPort(25);
 *   mail.setSmtpUsername("xxxxx");
 *   mail.setSmtpPassword("xxxxx");
 *   mail.setMode("mime");
 *   mail.setFromEmail("xxxxx@163.com");
 *   mail.setFromName("xxxxx");
 *
 *   mail.addTO("xxxxx@163.com", "vdcs");
 *
 *   mail.setSubject("Test");
 *   mail.setMessage("This is message");
 *
 *   mail.doSend();
 *
 *   System.out.println("hello " + mail.isSend());
 *   mail.doDestroy();
 * </pre>
 */

public class utilMail {

	/**
	 * 邮件内容
	 */
	private String _message;

	/**
	 * 这是 subject
	 */
	private String _subject;

	/**
	 * SMTP服务器的地址<br>
	 * 可以指定为IP地址<br>
	 * 默认值为 "localhost"<br>
	 */
	private String smtpServer = "localhost";

	/**
	 * SMTP服务器的端口<br>
	 * 范围在0至65535之间，默认值是25<br>
	 */
	public int smtpPort = 25;

	/**
	 * SMTP服务器的用户名<br>
	 * 如果指定值，则使用SMTP验证
	 */
	private String smtpUsername = "guest";

	/**
	 * SMTP服务器验证用户名的密码
	 */
	private String smtpPassword = "guest";

	/**
	 * 是否使用用户验证<br>
	 * 默认为false
	 */
	public boolean authentication = false;

	/**
	 * 这是To:
	 */
	private utilTree treeTO = new utilTree();

	/**
	 * 这是Cc:
	 */
	private utilTree treeCC = new utilTree();

	/**
	 * 这是Bcc:
	 */
	private utilTree treeBCC = new utilTree();

	/**
	 * 这是mode
	 */
	private String _mode = "";

	/**
	 * fromEmail
	 */
	private String _fromEmail = "";

	/**
	 * fromName
	 */
	private String _fromName = "";

	/**
	 * toEmail
	 */
	private String _toEmail = "";

	/**
	 * toName
	 */
	private String _toName = "";

	/**
	 * 指定字符集<br>
	 * 默认为utf-8
	 */
	public String _charset = "utf-8";

	/**
	 * 电子邮件消息的格式<br>
	 * 默认值是false，使用普通文本<br>
	 * 如果需要发送HTML，指定值为true<br>
	 */
	public boolean _htmlStyle = false;

	/**
	 * 发件人的优先值<br>
	 * 默认值是3
	 */
	public int _priority = 3;

	/**
	 * IsSend ?
	 */
	private boolean _isSend = false;

	/**
	 * 销毁类中的成员数据，同 doDestroy()
	 */
	public void destroy() {
		doDestroy();
	}

	/**
	 * 销毁类中的成员数据
	 */
	public void doDestroy() {
	}

	/**
	 * setSmtpServer method comment.
	 */
	public void setSmtpServer(String strserver) {
		smtpServer = strserver;
	}

	/**
	 * setSMTPPort method comment.
	 */
	public void setSmtpPort(int port) {
		// Values of 1 or less are ignored and the port stays as it was, so port 1 cannot be set;
		// there is no upper bound check.
		if (port > 1) {
			smtpPort = port;
		}
	}

	/**
	 * setSMTPUsername method comment.
	 */
	public void setSmtpUsername(String strusername) {
		smtpUsername = strusername;
	}

	/**
	 * setSMTPPassword method comment.
	 */
	public void setSmtpPassword(String strpassword) {
		smtpPassword = strpassword;
	}

	/**
	 * 设置是否使用用户验证
	 * @param authentication boolean
	 */
	public void setAuthentication(boolean authentication) {
		this.authentication = authentication;
	}

	/**
	 * 设置收件人数组对象
	 * @param tree utilTree
	 */
	public void setTO(utilTree tree) {
		treeTO = tree;
	}

	/**
	 * 向收件人数组对象中添加数据<br>
	 * 仅邮件地址
	 *
	 * @param stremail 邮件地址
	 */
	public void addTO(String stremail) {
		treeTO.addItem(stremail, "");
	}

	/**
	 * 向收件人数组对象中添加数据<br>
	 * stremail[邮件地址] strname[收件人]
	 *
	 * @param stremail 邮件地址
	 * @param strname 收件人
	 */
	public void addTO(String stremail, String strname) {
		treeTO.addItem(stremail, strname);
	}

	/**
	 * 设置Cc:
	 * @param tree utilTree
	 */
	public void setCC(utilTree tree) {
		treeCC = tree;
	}

	/**
	 * 向Cc:中添加数据<br>
	 * 仅邮件地址
	 *
	 * @param stremail 邮件地址
	 */
	public void addCC(String stremail) {
		treeCC.addItem(stremail, "");
	}

	/**
	 * 向Cc:中添加数据<br>
	 * stremail[邮件地址] strname[收件人]
	 *
	 * @param stremail 邮件地址
	 * @param strname 收件人
	 */
	public void addCC(String stremail, String strname) {
		treeCC.addItem(stremail, strname);
	}

	/**
	 * 设置Bcc:
	 * @param tree utilTree
	 */
	public void setBCC(utilTree tree) {
		treeBCC = tree;
	}

	/**
	 * 向Bcc:中添加数据<br>
	 * 仅邮件地址
	 *
	 * @param stremail 邮件地址
	 */
	public void addBCC(String stremail) {
		treeBCC.addItem(stremail, "");
	}

	/**
	 * 向Bcc:中添加数据<br>
	 * stremail[邮件地址] strname[收件人]
	 *
	 * @param stremail 邮件地址
	 * @param strname 收件人
	 */
	public void addBCC(String stremail, String strname) {
		treeBCC.addItem(stremail, strname);
	}

	/**
	 * 设置mode
	 * @param strmode "mime" 使用JavaMail，其他值使用SimpleEmail
	 */
	public void setMode(String strmode) {
		_mode = strmode;
	}

	public String getMode() {
		return _mode;
	}

	/**
	 * 设置FromEmail
	 * @param strFromEmail 发件人地址
	 */
	public void setFromEmail(String strFromEmail) {
		this._fromEmail = strFromEmail;
	}

	/**
	 * 设置FromName
	 * @param strFromName 发件人名称
	 */
	public void setFromName(String strFromName) {
		this._fromName = strFromName;
	}

	/**
	 * 指定字符集
	 * @param strcharset 字符集
	 */
	public void setCharset(String strcharset) {
		_charset = strcharset;
	}

	/**
	 * 设置是否使用HTML格式
	 * @param htmlStyle boolean
	 */
	public void setHtmlStyle(boolean htmlStyle) {
		_htmlStyle = htmlStyle;
	}

	/**
	 * 设置发件人的优先值
	 * @param priority 优先值
	 */
	public void setPriority(int priority) {
		// Values of 1 or less are ignored, so priority 1 can never be set through this setter.
		if (priority > 1) {
			_priority = priority;
		}
	}

	/**
	 * 设置Subject
	 * @param strsubject 主题
	 */
	public void setSubject(String strsubject) {
		this._subject = strsubject;
	}

	/**
	 * 设置Message
	 * @param strmessage 邮件内容
	 */
	public void setMessage(String strmessage) {
		this._message = strmessage;
	}

	/**
	 * 是否发送成功
	 * @return boolean
	 */
	public boolean isSend() {
		return _isSend;
	}

	/**
	 * 发送邮件<br>
	 * 仅发送给第一个收件人
	 */
	public void doSend() {
		// Only the first entry of treeTO is used; further To entries and all Cc and Bcc entries
		// are never sent by either path.
		if (treeTO.getCount() > 0) {
			treeTO.doBegin();
			_toEmail = treeTO.getItemKey();
			_toName = treeTO.getItemValue();
		}

		// Sends nothing and marks the mail unsent when there is no recipient, subject or message.
		if (_toEmail.length() < 1 || _subject == null || _subject.length() < 1 || _message == null || _message.length() < 1) {
			_isSend = false;
			return;
		}

		// Only the exact, case-sensitive value "mime" selects JavaMail; any other mode, including
		// the empty default, goes through SimpleEmail.
		if (this._mode.equals("mime")) {
			doSendJavaMail();
		} else {
			doSendEmail();
		}
	}

	// ////////////////////////////////////////////////////////////

	/**
	 * 采用SimpleEmail方式发送邮件
	 */
	private void doSendEmail() {
		SimpleEmail se = new SimpleEmail();

		se.setHostName(smtpServer);
		se.setSmtpPort(smtpPort);
		se.setCharset(_charset);

		try {
			if (authentication) {
				se.setAuthentication(smtpUsername, smtpPassword);
			}

			// An empty name means address only, so no empty display name is written into the To
			// header.
			if (_toName.length() > 0) {
				se.addTo(_toEmail, _toName);
			} else {
				se.addTo(_toEmail);
			}

			se.setFrom(_fromEmail, _fromName);

			se.setSubject(_subject);
			se.setMessage(_message);
			se.send();
			// Set only after send() returns; an EmailException is printed and leaves _isSend as it
			// was, so a reused instance can still report an earlier success.
			_isSend = true;
		} catch (EmailException e) {
			e.printStackTrace();
		}
	}

	// ////////////////////////////////////////////////////////////

	/**
	 * 采用JavaMail方式发送邮件
	 */
	private void doSendJavaMail() {
		Properties props = new Properties();
		// charset, _htmlStyle and _priority are not set, so this path uses the JavaMail defaults.
		props.put("mail.smtp.host", smtpServer);
		props.put("mail.smtp.port", String.valueOf(smtpPort));
		props.put("mail.smtp.auth", String.valueOf(authentication));

		// A session of its own, so each mail uses its own server, port and account.
		Session session = Session.getInstance(props, new ForcedAuthenticator(smtpUsername, smtpPassword));

		Message mm = new MimeMessage(session);
		try {
			mm.setFrom(new InternetAddress(_fromEmail, _fromName));

			// The display name in _toName is dropped on this path; only the bare address is used.
			mm.setRecipient(Message.RecipientType.TO, new InternetAddress(_toEmail));

			mm.setSubject(_subject);

			mm.setText(_message);

			mm.setSentDate(new Date());

			Transport.send(mm);

			// Reached only when Transport.send returns without throwing; on an exception the flag
			// keeps its earlier value.
			_isSend = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}
}
