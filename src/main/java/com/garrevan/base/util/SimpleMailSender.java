/*
 * Builds a MIME message from a MailSenderInfo and sends it through JavaMail's Transport, either as
 * plain text or as a single UTF-8 HTML part. Both paths build a session from the info's
 * properties. They add a username/password authenticator only when isValidate is true. Each
 * returns true on success, or prints the MessagingException and returns false.
 */
package com.garrevan.base.util;

import com.garrevan.base.domain.MailSenderInfo;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.Transport;

public class SimpleMailSender {
	/**
	 * 以文本格式发送邮件
	 * 
	 * @param mailInfo
	 *            待发送的邮件的信息
	 */
	public boolean sendTextMail(MailSenderInfo mailInfo) {
		// Remains true unless the try block below throws a MessagingException.
		boolean result = true;
		// 判断是否需要身份认证
		MyAuthenticator authenticator = null;
		// Session settings come entirely from the info object, and the authenticator is attached
		// only when isValidate is true.
		Properties pro = mailInfo.getProperties();
		if (mailInfo.isValidate()) {
			// 如果需要身份认证，则创建一个密码验证器
			authenticator = new MyAuthenticator(mailInfo.getUserName(),
					mailInfo.getPassword());
		}
		// 根据邮件会话属性和密码验证器构造一个发送邮件的session
		Session sendMailSession = Session.getInstance(
				pro, authenticator);
		try {
			// 根据session创建一个邮件消息
			Message mailMessage = new MimeMessage(sendMailSession);
			// 创建邮件发送者地址
			InternetAddress from = new InternetAddress(mailInfo.getFromAddress());
			// 设置邮件消息的发送者
			mailMessage.setFrom(from);
			// 创建邮件的接收者地址，并设置到邮件消息中
			InternetAddress to = new InternetAddress(mailInfo.getToAddress());
			// Message.RecipientType.TO属性表示接收者的类型为TO
			mailMessage.setRecipient(Message.RecipientType.TO, to);
			// 设置邮件消息的主题
			mailMessage.setSubject(mailInfo.getSubject());
			// 设置邮件消息发送的时间
			mailMessage.setSentDate(new Date());
			// 设置邮件消息的主要内容
			String mailContent = mailInfo.getContent();
			// setText makes the body text/plain, so any HTML in the content is sent as literal
			// text.
			mailMessage.setText(mailContent);
			// 发送邮件
			Transport.send(mailMessage);
		} catch (MessagingException ex) {
			ex.printStackTrace();
			// Failure is reported only through this flag; the exception is not rethrown to the
			// caller.
			result = false;
		}
		return result;
	}

	/**
	 * 以HTML格式发送邮件
	 * 
	 * @param mailInfo
	 *            待发送的邮件信息
	 */
	public static boolean sendHtmlMail(MailSenderInfo mailInfo) {
		Properties pro = mailInfo.getProperties();
		// 判断是否需要身份认证
		MyAuthenticator authenticator = null;
		if (mailInfo.isValidate()) {
			// 如果需要身份认证，则创建一个密码验证器
			authenticator = new MyAuthenticator(mailInfo.getUserName(),
					mailInfo.getPassword());
		}
		// 根据邮件会话属性和密码验证器构造一个发送邮件的session
		Session sendMailSession = Session
				.getDefaultInstance(pro, authenticator);
		// Unlike sendTextMail, the session here comes from getDefaultInstance, which JavaMail
		// shares across the process. The first call creates it from that call's properties and
		// authenticator, and later calls receive that same session.
		try {
			// 根据session创建一个邮件消息
			Message mailMessage = new MimeMessage(sendMailSession);
			// 创建邮件发送者地址
			InternetAddress from = new InternetAddress(mailInfo.getFromAddress());
			// 设置邮件消息的发送者
			mailMessage.setFrom(from);
			// 创建邮件的接收者地址，并设置到邮件消息中
			InternetAddress to = new InternetAddress(mailInfo.getToAddress());
			mailMessage.setRecipient(Message.RecipientType.TO, to);
			// 设置邮件消息的主题
			mailMessage.setSubject(mailInfo.getSubject());
			// 设置邮件消息发送的时间
			mailMessage.setSentDate(new Date());

			// MiniMultipart类是一个容器类，包含MimeBodyPart类型的对象
			Multipart mainPart = new MimeMultipart();
			// 创建一个包含HTML内容的MimeBodyPart
			BodyPart html = new MimeBodyPart();
			// 设置HTML内容
			html.setContent((Object) mailInfo.getContent(), "text/html; charset=utf-8");
			// The multipart holds just this one body part, declared as utf-8 so non-ASCII HTML is
			// encoded correctly.
			mainPart.addBodyPart(html);

			// 将MiniMultipart对象设置为邮件内容
			mailMessage.setContent(mainPart);
			// 发送邮件
			Transport.send(mailMessage);
			// Reached only when Transport.send returns without throwing.
			return true;
		} catch (MessagingException ex) {
			ex.printStackTrace();
		}
		// Reached only after a MessagingException was caught and printed.
		return false;
	}
}
