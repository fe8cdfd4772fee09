/*
 * Sends mail by speaking SMTP directly over a socket. createConnect opens the socket and its
 * reader and writer. toSendHeader does the greeting, an optional AUTH LOGIN, MAIL FROM, one RCPT
 * TO per To, Cc and Bcc address, and DATA. toSend then writes the headers and the Base64 body and
 * ends with the dot line. Callers must set the sender and recipients and call createConnect before
 * toSend, since every command shares the socket, in and out fields. Each reply is checked only for
 * a status-code substring, and any failure yields false.
 */
package vdcs.util.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;

import vdcs.util.code.crypto.utilBase64;

public class utilMailSocket {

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
	private int smtpPort = 25;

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
	 * true 表示使用 HTML 格式文本 false 表示使用普通文本格式
	 */
	private boolean htmlStyle = false;

	/**
	 * 是否使用用户验证<br>
	 * 默认为false
	 */
	private boolean authentication = false;

	/**
	 * 指定字符集
	 */
	private String charset = "utf-8";

	/**
	 * 邮件发送者
	 */
	private String from;

	/**
	 * 发件的优先值
	 */
	private int priority = 3;

	/**
	 * Opened by createConnect and closed only inside toSend, after a 250 reply to the final dot.
	 */
	private Socket socket;

	private BufferedReader in;

	private PrintWriter out;

	/**
	 * Each entry gets its own RCPT TO; To and Cc entries also appear comma-joined in the headers,
	 * while Bcc entries never do.
	 */
	private String[] toArr;

	private String[] ccArr;

	private String[] bccArr;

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
		smtpPort = port;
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

	public void setHtmlStyle(boolean htmlStyle) {
		this.htmlStyle = htmlStyle;
	}

	public void setToArr(String[] toArr) {
		this.toArr = toArr;
	}

	public void setCcArr(String[] ccArr) {
		this.ccArr = ccArr;
	}

	public void setBccArr(String[] bccArr) {
		this.bccArr = bccArr;
	}

	/**
	 * 指定字符集
	 * @param charset 字符集
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * 设置发件人
	 * @param from 发件人地址
	 */
	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * 设置发件人的优先值
	 * @param priority 优先值
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * 去除命令行或邮件头取值中的回车换行符
	 */
	private static String stripLineBreaks(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\r", "").replace("\n", "");
	}

	public boolean createConnect() {
		if (smtpServer == null) {
			smtpServer = "localhost";
		}

		boolean connected = false;

		// An IOException such as an unknown host or a refused connection is swallowed and reported
		// only as false.
		try {
			socket = new Socket(smtpServer, smtpPort);

			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			// This writer does not flush by itself, so doCommand flushes after each command, and
			// text written by toSend goes out with the final doCommand flush.
			out = new PrintWriter(socket.getOutputStream());

			connected = true;
		} catch (IOException e) {
		}

		return connected;
	}

	/**
	 * 执行 SMTP 命令和响应
	 *
	 * @param command
	 *            String，为null时只读取响应
	 */
	public String doCommand(String command) throws IOException {
		if (command != null) {
			out.print(command); // 向服务器发送请求
			out.flush();
		}

		// Only the first line of a reply is read here; any further lines stay in the stream for
		// the next read.
		String line = in.readLine();

		// 如果返回为null, 设置返回行为"";
		if (line == null) {
			line = "";
		}

		return line;
	}

	// ////////////////////////////////////////////////////////////

	/**
	 * 发送邮件头
	 */
	public boolean toSendHeader() {

		try {
			// 初始信息
			doCommand(null);

			if (authentication) { // SMTP验证
				// EHLO is needed for AUTH and answers with several lines, so the loop below drains
				// the "250-" continuation lines until the final "250 " line.
				if (-1 == doCommand("EHLO " + stripLineBreaks(smtpServer) + "\r\n")
						.indexOf("250"))
					return false;

				String ret;
				// 循环空读信息
				while (-1 == (ret = in.readLine()).indexOf("250 ")) {
				}

				// AUTH验证用户信息
				if (-1 == doCommand("AUTH LOGIN\r\n").indexOf("334"))
					return false;
				// AUTH LOGIN takes the username and then the password, each Base64 encoded; 334
				// asks for the next value and 235 means accepted.
				if (-1 == doCommand(utilBase64.toEncode(smtpUsername) + "\r\n").indexOf("334"))
					return false;
				if (-1 == doCommand(utilBase64.toEncode(smtpPassword) + "\r\n").indexOf("235"))
					return false;
			} else
				// HELO 请求
				if (-1 == doCommand("HELO " + stripLineBreaks(smtpServer) + "\r\n").indexOf(
						"250"))
					return false;

			// From请求
			if (-1 == doCommand("MAIL FROM: " + stripLineBreaks(from) + "\r\n").indexOf("250"))
				return false;

			// To请求
			if (toArr == null)
				return false;
			else {
				// Every recipient must get a 250, and the first refusal makes the method return
				// false.
				for (int i = 0; i < toArr.length; i++)
					if (-1 == doCommand("RCPT TO: " + stripLineBreaks(toArr[i]) + "\r\n")
							.indexOf("250"))
						return false;
			}

			if (ccArr != null)
				// CC请求
				for (int i = 0; i < ccArr.length; i++)
					if (-1 == doCommand("RCPT TO: " + stripLineBreaks(ccArr[i]) + "\r\n")
							.indexOf("250"))
						return false;

			// Bcc addresses are announced only here and are never written into the headers.
			if (bccArr != null) {// BCC请求:

				for (int i = 0; i < bccArr.length; i++)
					if (-1 == doCommand("RCPT TO: " + stripLineBreaks(bccArr[i]) + "\r\n")
							.indexOf("250"))
						return false;
			}

			// 发送DATA请求
			String ret = doCommand("DATA" + "\r\n");
			// 354 means the server now waits for content, which toSend must write and end with
			// CRLF.CRLF.
			if (-1 != ret.indexOf("354"))
				ret = ret + ret;
			else
				return false;

		} catch (IOException e) {
			return false;
		}

		return true;
	}

	/**
	 * <p>
	 * 根据SMTP协议发送邮件
	 * </p>
	 *
	 * <p>
	 * 根据实际情况请根据实际情况使用htmlStyle
	 * </p>
	 *
	 * <p>
	 * 邮件头中的To以及Cc的递交请分别使用toArr以及ccArr
	 * </p>
	 *
	 * @param subject
	 *            主题信息
	 * @param message
	 *            邮件体
	 * @return boolean
	 */
	public boolean toSend(String subject, String message) {
		// 邮件主题
		subject = utilBase64.toEncode(subject);
		// Encoded-word form, e.g. charset utf-8 gives =?utf-8?B?<base64>?=, so a non-ASCII subject
		// fits an ASCII header.
		subject = "=?" + charset + "?B?" + subject + "?=";

		// 邮件体
		message = utilBase64.toEncode(message);

		try {
			// 发送邮件头
			if (!toSendHeader())
				return false;

			// 递交请求
			String data = "MIME-Version: 1.0" + "\r\n" + "\r\n" + message; // MIME声明
			// Headers are built by prepending, so the final order is From, Cc, To, Subject,
			// Content-Type, Content-Transfer-Encoding, MIME-Version, a blank line, then the body.
			data = "Content-Transfer-Encoding: base64" + "\r\n" + data; // 内容编码声明
			data = "Subject: " + subject + "\r\n"
					+ (htmlStyle ? "Content-Type: text/html;charset=\""
							+ charset + "\"\r\n" + data
							: "Content-Type: text/plain;charset=\"" + charset
									+ "\"\r\n" + data);
			String target = "", ctarget = "";
			// Joins the addresses with commas, e.g. {"a@x", "b@y"} gives "a@x,b@y"; toArr is
			// non-null here because toSendHeader returned false otherwise.
			for (int i = 0; i < toArr.length; i++) {
				target += stripLineBreaks(toArr[i]);
				if (i < toArr.length - 1)
					target += ",";
			}
			if (ccArr != null)
				for (int i = 0; i < ccArr.length; i++) {
					ctarget += stripLineBreaks(ccArr[i]);
					if (i < ccArr.length - 1)
						ctarget += ",";
				}

			data = "To: " + target + "\r\n" + data;
			if (ctarget.length() != 0)
				data = "Cc: " + ctarget + "\r\n" + data;
			data = "From: " + stripLineBreaks(from) + "\r\n" + data;
			// This trailing CRLF, together with the CRLF.CRLF sent next, ends the body.
			out.print(data + "\r\n");

			// 递交请求
			String ret = doCommand("\r\n" + "." + "\r\n");

			// Only a 250 reply to the end-of-data dot counts as sent.
			if (-1 != ret.indexOf("250")) {
				in.close();
				out.close();
				socket.close();
				return true;
			} else
				return false;
		} catch (IOException e) {
			return false;
		}
	}

	// ////////////////////////////////////////////////////////////

	/**
	 * 根据SMTP协议发送带有附件的邮件
	 *
	 * @param subject
	 *            主题信息
	 * @param message
	 *            邮件体
	 * @param att
	 *            附件
	 * @return boolean
	 */
	public boolean toSend(String subject, String message, String[] att) {

		// 邮件主题
		subject = utilBase64.toEncode(subject);
		subject = "=?" + charset + "?B?" + subject + "?=";

		// 邮件体
		message = utilBase64.toEncode(message);

		// To与CC的处理
		String target = "", ctarget = "";
		for (int i = 0; i < toArr.length; i++) {
			target += stripLineBreaks(toArr[i]);
			if (i < toArr.length - 1)
				target += ",";
		}
		if (ccArr != null)
			for (int i = 0; i < ccArr.length; i++) {
				ctarget += stripLineBreaks(ccArr[i]);
				if (i < ccArr.length - 1)
					ctarget += ",";
			}

		// 邮件头的处理

		ArrayList lines = new ArrayList();
		lines.clear();

		lines.add("Message-Id: " + System.currentTimeMillis());
		lines.add("Date: " + new Date());
		lines.add("X-Priority: " + priority);
		lines.add("From: " + stripLineBreaks(from));
		lines.add("To: " + target);

		if (ctarget.length() != 0)
			lines.add("Cc: " + ctarget);

		lines.add("Subject: " + subject);
		lines.add("MIME-Version: 1.0");

		// Each part opens with "--" plus the boundary, and the message closes with the boundary
		// framed by "--" on both sides.
		String boundary = "------=_NextPart_" + System.currentTimeMillis();
		lines.add("Content-Type: multipart/mixed;boundary=\"" + boundary
				+ "\"");
		lines.add("X-Mailer: VDCS SendMail 1.0 Beta");
		// The blank line ends the headers; the text after it is preamble that MIME readers skip.
		lines.add("");
		lines.add("This is a MIME Encoded Message");
		lines.add("");
		lines.add("--" + boundary);

		if (htmlStyle)
			lines.add("Content-Type: text/html; charset=\"" + charset
					+ "\"");
		else
			lines.add("Content-Type: text/plain; charset=\"" + charset
					+ "\"");

		lines.add("Content-Transfer-Encoding: base64");
		lines.add("");
		lines.add(message);
		lines.add("");

		// 处理邮件附件问题
		if (att != null) {
			int pos;
			String name;
			for (int i = 0; i < att.length; i++) {
				// The name is the text after the last '/', else after the last '\\', else after
				// the last '_'; e.g. "C:\\docs\\a.pdf" gives "a.pdf", and with none of these pos
				// stays -1, so the whole string is kept.
				pos = att[i].lastIndexOf("/");
				if (-1 == pos)
					pos = att[i].lastIndexOf("\\");
				if (-1 == pos)
					pos = att[i].lastIndexOf("_");
				name = stripLineBreaks(att[i].substring(pos + 1));

				lines.add("--" + boundary);
				lines.add("Content-Type: application/octet-stream; name=\""
						+ name + "\"");
				lines.add("Content-Transfer-Encoding: base64");
				lines.add("Content-Disposition: attachment; filename=\""
						+ name + "\"");
				lines.add("");
				// 附件内容未写入
				lines.add("");
			}
		}

		// 结尾处理
		lines.add("--" + boundary + "--");
		lines.add("");

		try {
			// 发送邮件头
			if (!toSendHeader())
				return false;

			// Each collected line is written with CRLF, and all of them go out with the flush in
			// the doCommand that sends the final dot.
			for (int i = 0; i < lines.size(); i++) {
				out.print(lines.get(i) + "\r\n");
			}

			// 递交请求
			String ret = doCommand("\r\n" + "." + "\r\n");

			if (-1 == ret.indexOf("250"))
				return false;

			in.close();
			out.close();
			socket.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
