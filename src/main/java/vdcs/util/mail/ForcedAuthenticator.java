/*
 * Hands JavaMail a fixed username and password whenever a session asks for SMTP credentials, so no
 * interactive prompt is ever shown.
 */
package vdcs.util.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * 强制认证日志对象<br>
 * 不需要外界认证对话框
 */

class ForcedAuthenticator extends Authenticator {

	private String smtpUsername;
	private String smtpPassword;

	/**
	 * 构造函数
	 */
	public ForcedAuthenticator() {
	}

	/**
	 * 构造函数
	 *
	 * @param strUsername 用户名
	 * @param strPassword 密码
	 */
	public ForcedAuthenticator(String strUsername, String strPassword) {
		smtpUsername = strUsername;
		smtpPassword = strPassword;
	}

	/**
	 * 实现授权的PasswordAuthentication回调方法
	 */
	@Override
	public PasswordAuthentication getPasswordAuthentication() {
		// A new object is built from the stored fields on each call; after the no-argument
		// constructor both fields stay null.
		return new PasswordAuthentication(smtpUsername, smtpPassword);
	}
}
