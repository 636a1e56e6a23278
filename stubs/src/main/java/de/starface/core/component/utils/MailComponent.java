// Stand-in for the PBX core: sends mails with javax.mail through the SMTP server named in the settings.
package de.starface.core.component.utils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.config.ConfigComponent;
import de.starface.core.component.utils.mailbranding.TemplateType;

/**
 * Builds a mail with {@link #mailTo(Set)} and sends it with {@link Mail#send()} to the SMTP server
 * of the settings mail.smtp.host and mail.smtp.port (default localhost:25). The sender address is
 * the setting mail.from (default pbx@localhost); fromName is its personal name. A branded mail is
 * sent as HTML, otherwise as plain text. Template type and locale choose no template here.
 */
public class MailComponent {

    private static final Logger log = LogManager.getLogger(MailComponent.class);

    @ComponentField
    private ConfigComponent configComponent;

    public Mail mailTo(Set<String> recipients) {
        return new Mail(recipients);
    }

    public Mail mailTo(String recipient) {
        return new Mail(Collections.singleton(recipient));
    }

    public class Mail {

        private final Set<String> recipients;
        private String subject = "";
        private String text = "";
        private String fromName;
        private Map<String, File> attachments = Collections.emptyMap();
        private boolean branding;

        private Mail(Set<String> recipients) {
            this.recipients = recipients;
        }

        public Mail subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Mail text(String text) {
            this.text = text;
            return this;
        }

        public Mail templateType(TemplateType templateType) {
            return this;
        }

        public Mail locale(Locale locale) {
            return this;
        }

        public Mail fromName(String fromName) {
            this.fromName = fromName;
            return this;
        }

        /**
         * @param attachments the files, keyed by the name the recipient sees
         */
        public Mail attachments(Map<String, File> attachments) {
            this.attachments = attachments;
            return this;
        }

        public Mail mailBranding(Boolean branding) {
            this.branding = Boolean.TRUE.equals(branding);
            return this;
        }

        /**
         * Sends the mail; a failure is logged and reported by the result.
         */
        public Result send() {
            Properties properties = new Properties();
            properties.put("mail.smtp.host", configComponent.getSetupValueForKey("mail.smtp.host", "localhost"));
            properties.put("mail.smtp.port", configComponent.getSetupValueForKey("mail.smtp.port", "25"));
            try {
                MimeMessage message = new MimeMessage(Session.getInstance(properties));
                message.setFrom(new InternetAddress(configComponent.getSetupValueForKey("mail.from", "pbx@localhost"), fromName, "UTF-8"));
                for (String recipient : recipients) {
                    message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
                }
                message.setSubject(subject, "UTF-8");
                message.setSentDate(new Date());
                MimeMultipart content = new MimeMultipart();
                MimeBodyPart body = new MimeBodyPart();
                body.setText(text, "UTF-8", branding ? "html" : "plain");
                content.addBodyPart(body);
                for (Map.Entry<String, File> attachment : attachments.entrySet()) {
                    MimeBodyPart part = new MimeBodyPart();
                    part.attachFile(attachment.getValue());
                    part.setFileName(attachment.getKey());
                    content.addBodyPart(part);
                }
                message.setContent(content);
                Transport.send(message);
                return new Result(true);
            } catch (MessagingException | IOException e) {
                log.error("Sending the mail to " + recipients + " failed", e);
                return new Result(false);
            }
        }
    }

    public static class Result {

        private final boolean success;

        Result(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
