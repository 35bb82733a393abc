/*
 * Sends a plain-text mail from the given sender info, logging any exception instead of throwing
 * it.
 */
package com.garrevan.base.util;

import com.garrevan.base.domain.MailSenderInfo;

public class SendEmailUtil {

	private static final String TAG = SendEmailUtil.class.getSimpleName();

	public static void sendText(MailSenderInfo mailInfo) {

		try {
			SimpleMailSender sms = new SimpleMailSender();
			sms.sendTextMail(mailInfo);
			// 发送文体格式
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

	}
}
