/*
 * Mutable holder for the SMTP server, sender, recipient, credentials, subject and body of one
 * outgoing mail. getProperties turns the host, port and validate flag into session properties. The
 * user name and password are not part of those properties and are read separately through their
 * getters.
 */
package com.garrevan.base.domain;

import java.util.Properties;

/**
 * 发送邮件所需的信息
 */
public class MailSenderInfo {
    private String mailServerHost;
    /**
     * The port is kept as a string and stays at 25, the standard SMTP port, unless
     * setMailServerPort is called.
     */
    private String mailServerPort = "25";
    private String fromAddress;
    private String toAddress;
    private String userName;
    private String password;
    /**
     * False by default, so getProperties writes mail.smtp.auth as false unless setValidate(true)
     * was called first.
     */
    private boolean validate = false;
    private String subject;
    private String content;

    /** 邮件会话属性 */
    public Properties getProperties() {
        // A new Properties is built on every call, so later setter changes appear in the next call
        // but not in objects already returned. mailServerHost must be set before this runs,
        // because Properties, as a Hashtable, throws NullPointerException on a null value.
        Properties p = new Properties();
        p.put("mail.smtp.host", this.mailServerHost);
        p.put("mail.smtp.port", this.mailServerPort);
        p.put("mail.smtp.auth", validate ? "true" : "false");
        return p;
    }

    public void setMailServerHost(String mailServerHost) {
        this.mailServerHost = mailServerHost;
    }

    public void setMailServerPort(String mailServerPort) {
        this.mailServerPort = mailServerPort;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
