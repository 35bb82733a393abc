/*
 * Supplies a fixed user name and password to a JavaMail session whenever it asks for
 * authentication, by returning them from getPasswordAuthentication.
 */
package com.garrevan.base.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * 邮件发送的身份认证
 */
public class MyAuthenticator extends Authenticator {

    private final String userName;
    private final String password;

    public MyAuthenticator(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(userName, password);
    }
}
