/*
 * Sends HTML mail through JavaMail, using the server properties, login and addresses held in a
 * MailSenderInfo. Both methods build a new Session, with an authenticator only when isValidate is
 * true. They then set the sender, recipients, subject and date, and send with Transport.send. The
 * second method puts the HTML in a related multipart and appends a bundled PNG with a Content-ID,
 * so the HTML can refer to the image. Each returns true once sent and false when JavaMail throws a
 * MessagingException.
 */
package com.midarel.bp.email;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.midarel.bp.R;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class SimpleMailSender {

	/**
	 * An address that fails to parse is also a MessagingException, so it returns false as well.
	 * Runtime exceptions are not caught and propagate to the caller.
	 */
	public static boolean sendHtmlMail(MailSenderInfo mailInfo) {

		Authenticator authenticator = null;
		Properties pro = mailInfo.getPropertiesMidaRel465();
		if (mailInfo.isValidate()) {
			authenticator = new MyAuthenticator(mailInfo.getUserName(), mailInfo.getPassword());
		}

		// A session of its own for each mail, so the server and login given this time are the ones used.
		Session sendMailSession = Session.getInstance(pro, authenticator);
		try {
			Message mailMessage = new MimeMessage(sendMailSession);
			Address from = new InternetAddress(mailInfo.getFromAddress());
			mailMessage.setFrom(from);

			// With a null or empty address list no recipient is set, and the send fails as a
			// MessagingException.
			InternetAddress[] sendTo = new InternetAddress[0];
			String[] toAddress = mailInfo.getToAddress();
			if (null != toAddress && toAddress.length > 0) {
				sendTo = new InternetAddress[toAddress.length];
				for (int i = 0; i < toAddress.length; i++) {
					sendTo[i] = new InternetAddress(toAddress[i]);
				}
			}
			mailMessage.setRecipients(Message.RecipientType.TO, sendTo);

			mailMessage.setSubject(mailInfo.getSubject());
			mailMessage.setSentDate(new Date());

			Multipart mainPart = new MimeMultipart();
			BodyPart html = new MimeBodyPart();
			// The body is a single HTML part with an explicit UTF-8 charset, so non-ASCII text
			// keeps its encoding.
			html.setContent(mailInfo.getContent(), "text/html; charset=utf-8");
			mainPart.addBodyPart(html);
			mailMessage.setContent(mainPart);

			Transport.send(mailMessage);
			return true;
		} catch (MessagingException ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Follows the same steps as sendHtmlMail. ctx is needed only to load the image resource.
	 */
	public static boolean sendHtmlMailWithImage(Context ctx, MailSenderInfo mailInfo) {

		Authenticator authenticator = null;
		Properties pro = mailInfo.getPropertiesMidaRel465();
		if (mailInfo.isValidate()) {
			authenticator = new MyAuthenticator(mailInfo.getUserName(), mailInfo.getPassword());
		}

		Session sendMailSession = Session.getInstance(pro, authenticator);
		Log.i("sendMailSession", "========================================sendMailSession=================================");
		Log.i("sendMailSession", sendMailSession.toString());
		try {
			MimeMessage mailMessage = new MimeMessage(sendMailSession);
			Address from = new InternetAddress(mailInfo.getFromAddress());
			mailMessage.setFrom(from);

			InternetAddress[] sendTo = new InternetAddress[0];
			String[] toAddress = mailInfo.getToAddress();
			if (null != toAddress && toAddress.length > 0) {
				sendTo = new InternetAddress[toAddress.length];
				for (int i = 0; i < toAddress.length; i++) {
					sendTo[i] = new InternetAddress(toAddress[i]);
				}
			}

			mailMessage.setRecipients(Message.RecipientType.TO, sendTo);

			mailMessage.setSubject(mailInfo.getSubject());
			mailMessage.setSentDate(new Date());

			// The related subtype marks the image as part of the HTML body, reachable through its
			// Content-ID, rather than as an independent attachment.
			MimeMultipart body = new MimeMultipart("related");

			MimeBodyPart content = new MimeBodyPart();
			content.setText(mailInfo.getContent(), "utf-8", "html");
			body.addBodyPart(content);

			try {
				MimeBodyPart image = new MimeBodyPart();

				Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.dr_trust);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so Bitmap.compress ignores the quality value 50.
				bmp.compress(Bitmap.CompressFormat.PNG, 50, baos);
				byte[] imgData = baos.toByteArray();

				DataHandler dataHandler = new DataHandler(new ByteArrayDataSource(imgData, "image/png"));

				image.setDataHandler(dataHandler);
				image.setContentID("XXX");
				body.addBodyPart(image);

				// The multipart becomes the message content only at this point, after the image
				// part is added. If loading or encoding the image throws, the exception is printed
				// and execution moves on to Transport.send without this setContent having run.
				mailMessage.setContent(body);
				baos.flush();
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}


			Transport.send(mailMessage);
			return true;
		} catch (MessagingException ex) {
			ex.printStackTrace();
			return false;
		}
	}

}
