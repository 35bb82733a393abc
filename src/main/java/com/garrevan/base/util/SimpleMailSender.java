package com.garrevan.base.util;

import com.garrevan.base.domain.MailSenderInfo;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.b;
import javax.mail.e;
import javax.mail.i;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.g;
import javax.mail.internet.h;
import javax.mail.k;

public class SimpleMailSender {
	/**
	 * 以文本格式发送邮件
	 * 
	 * @param mailInfo
	 *            待发送的邮件的信息
	 */
	public boolean sendTextMail(MailSenderInfo mailInfo) {
		boolean result = true;
		// 判断是否需要身份认证
		MyAuthenticator authenticator = null;
		Properties pro = mailInfo.getProperties();
		if (mailInfo.isValidate()) {
			// 如果需要身份认证，则创建一个密码验证器
			authenticator = new MyAuthenticator(mailInfo.getUserName(),
					mailInfo.getPassword());
		}
		// 根据邮件会话属性和密码验证器构造一个发送邮件的session
		i sendMailSession = i.a(
				pro, authenticator);
		try {
			// 根据session创建一个邮件消息
			Message mailMessage = new MimeMessage(sendMailSession);
			// 创建邮件发送者地址
			InternetAddress from = new InternetAddress(mailInfo.getFromAddress());
			// 设置邮件消息的发送者
			mailMessage.a(from);
			// 创建邮件的接收者地址，并设置到邮件消息中
			InternetAddress to = new InternetAddress(mailInfo.getToAddress());
			// Message.RecipientType.TO属性表示接收者的类型为TO
			mailMessage.a(Message.RecipientType.TO, to);
			// 设置邮件消息的主题
			mailMessage.a(mailInfo.getSubject());
			// 设置邮件消息发送的时间
			mailMessage.a(new Date());
			// 设置邮件消息的主要内容
			String mailContent = mailInfo.getContent();
			mailMessage.b(mailContent);
			// 发送邮件
			k.a(mailMessage);
		} catch (MessagingException ex) {
			ex.printStackTrace();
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
		i sendMailSession = i
				.a(pro, authenticator);
		try {
			// 根据session创建一个邮件消息
			Message mailMessage = new MimeMessage(sendMailSession);
			// 创建邮件发送者地址
			InternetAddress from = new InternetAddress(mailInfo.getFromAddress());
			// 设置邮件消息的发送者
			mailMessage.a(from);
			// 创建邮件的接收者地址，并设置到邮件消息中
			InternetAddress to = new InternetAddress(mailInfo.getToAddress());
			mailMessage.a(Message.RecipientType.TO, to);
			// 设置邮件消息的主题
			mailMessage.a(mailInfo.getSubject());
			// 设置邮件消息发送的时间
			mailMessage.a(new Date());

			// MiniMultipart类是一个容器类，包含MimeBodyPart类型的对象
			e mainPart = new h();
			// 创建一个包含HTML内容的MimeBodyPart
			b html = new g();
			// 设置HTML内容
			html.a((Object) mailInfo.getContent(), "text/html; charset=utf-8");
			mainPart.a(html);

			// 将MiniMultipart对象设置为邮件内容
			mailMessage.b(mainPart);
			// 发送邮件
			k.a(mailMessage);
			return true;
		} catch (MessagingException ex) {
			ex.printStackTrace();
		}
		return false;
	}
}
