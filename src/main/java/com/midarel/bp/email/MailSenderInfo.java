package com.midarel.bp.email;

import java.util.Properties;

/**
 * One mail to send: the SMTP server (host and port are settings of the caller), the login, the
 * sender, the recipients and the HTML content.
 */
public class MailSenderInfo {

    private String mailServerHost;
    private String mailServerPort;
    private boolean validate = false;
    private String userName;
    private String password;
    private String fromAddress;
    private String[] toAddress;
    private String subject;
    private String content;

    /**
     * The javax.mail properties for SMTP over SSL (as on port 465) to the configured host and
     * port, with authentication when validate is set.
     */
    public Properties getPropertiesMidaRel465() {
        Properties p = new Properties();
        p.put("mail.smtp.host", mailServerHost);
        p.put("mail.smtp.port", mailServerPort);
        p.put("mail.smtp.auth", validate ? "true" : "false");
        p.put("mail.smtp.ssl.enable", "true");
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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String[] getToAddress() {
        return toAddress;
    }

    public void setToAddress(String[] toAddress) {
        this.toAddress = toAddress;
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
