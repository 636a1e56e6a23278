/*
 * Connects to a POP3 or IMAP mailbox through JavaMail, fetches the messages that match the
 * configured filters and turns each one into a map of header strings, body text and saved
 * attachment paths. execute builds the session properties in getValidProps and a combined filter
 * in buildSearchTerm, then passes each fetched message through exploreMessage, which uses
 * handleTextBodyPart for text and saveFile for everything written to disk. Messages whose
 * exploration fails are dropped before PerformAfterRetrievaalActionOnMessages leaves, unflags or
 * deletes the rest, using the SEEN state recorded during the loop. The folder is closed with
 * expunge before the store is closed.
 */
package de.galvimex.starface.module.core.runtime.functions.net;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.DeprecatedFunction;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.io.FileFunction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.FromTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

@Deprecated
@Function(name = "EMailGet", description = "Connect to a POP3 or an IMAP server and get the e-mail messages that comply to the filters combined with AND.", visibility = Visibility.Deprecated)
@DeprecatedFunction(replacement = EMailGet2.class, since = "5.0", reason = "Added new functionality.")
public class EMailGet extends FileFunction {

	/**
	 * The constant names are used as the JavaMail store protocol and as the prefix of every
	 * session property key, for example "mail.imap.timeout".
	 */
	public static enum MailProtocol {
		imap, pop3
	}

	/**
	 * The constant names are the keys of each map placed in the messages output.
	 */
	public static enum MessagePart {
		Subject, From, Recipients, ReplyTo, ReceivedDate, SentDate, Attachments, Body
	}

	public static enum AfterRetrievalAction {
		Nothing, MarkAsRead, Delete
	}

	/**
	 * Formats received and sent dates as year/month/day hours:minutes:seconds:milliseconds; each
	 * instance of this class has its own formatter.
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");

	@InputVar(label = "Protocol", description = "The protocol used to access the mail box.", valueByReferenceAllowed = true)
	public MailProtocol protocol = MailProtocol.imap;

	@InputVar(label = "Server", description = "The mail server to connect to.")
	public String server = "";

	/**
	 * Only a value above zero is written into the session properties, so the int default of 0
	 * leaves the protocol's default port in effect.
	 */
	@InputVar(label = "Port", description = "Set this argument only if you want to overwrite the default ports: pop3 - (110, 995), imap - (143, 993)")
	public int port;

	@InputVar(label = "Username")
	public String username = "";

	@InputVar(label = "Password")
	public String password = "";

	@InputVar(label = "Use SSL Encryption", description = "If used, then the connection to the server will be encrypted to prevent eavesdropping. Server side support is required.")
	public boolean useSSLEncryption;

	@InputVar(label = "Folder", description = "Folder you want to get the mail from. POP3 only supports INBOX.")
	public String mBox = "INBOX";

	@InputVar(label = "Subject Filter", description = "Return only messages with Subject that contain the word from this filter. Ignored if left empty. Support for this filter differs depending on the server if IMAP is used.")
	public String subjectFilter = "";

	@InputVar(label = "From Filter", description = "Return only messages from these senders. Ignored if left empty.", type = VariableType.STRING)
	public List<String> fromFilter = new ArrayList<String>();

	@InputVar(label = "New Only", description = "Return only new messages. Ignored for POP3.")
	public boolean unSeenOnly;

	@InputVar(label = "Attachments Directory", description = "Directory to store the attachments. Please note, you have to take care about cleaning up the attachments after your work with them is done. If left empty, the default instace directory will be used. Relative paths are relative to the instance default data directory.")
	public String attachmentsDirPath = "";

	@InputVar(label = "After Retrieval Action", description = "Define what happens on the server with the returned messages. MarkAsRead is ignored for POP3.", valueByReferenceAllowed = true)
	public AfterRetrievalAction afterRetrievalAction = AfterRetrievalAction.Nothing;

	@OutputVar(label = "Messages", description = "All messages that comply to the configured filter. Each entry represents a single message represented by a map with the following keys: Subject, From, Recipients, ReplyTo, ReceivedDate, SentDate, Attachments and Body. Values are Strings except for the Attachments, which is a List of Strings that represent the path to the Attachment on the file system.")
	public List<HashMap<String, Object>> messages = new ArrayList<HashMap<String, Object>>();

	/**
	 * Set at the start of execute and used by the helper methods for logging and for resolving
	 * file paths, so those helpers must only run inside execute.
	 */
	private IRuntimeEnvironment context;

	/**
	 * Holds the messages that already carried the SEEN flag before their content was read, so the
	 * Nothing action can reset SEEN only on the others.
	 */
	private List<Message> seenBeforeRetrieval = new ArrayList<Message>();

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		// When any of the three credentials is blank, nothing is fetched; an error is logged and
		// the messages output keeps its previous content.
		if (!StringUtils.isBlank(server) && !StringUtils.isBlank(username) && !StringUtils.isBlank(password)) {
			this.context = context;
			// A POP3 store only offers INBOX, so a configured folder is replaced for that
			// protocol.
			if (StringUtils.isBlank(server) || protocol == MailProtocol.pop3) {
				mBox = "INBOX";
			}
			Session session = Session.getInstance(getValidProps(), null);
			Store store = null;
			Folder inbox = null;
			try {
				store = session.getStore(protocol.toString());
				store.connect(server, username, password);
				inbox = store.getFolder(mBox);
				if (inbox != null) {
					// Read-write mode is needed so that the SEEN and DELETED flags set later can
					// be changed on the server.
					inbox.open(Folder.READ_WRITE);
					Message[] messagesArray = null;
					// Search for mails with filter
					SearchTerm term = buildSearchTerm();
					// A null term means no filter was configured, so every message in the folder
					// is fetched.
					if (term == null) {
						messagesArray = inbox.getMessages();
					} else {
						messagesArray = inbox.search(term);
					}
					// Copied into a LinkedList because the list returned by Arrays.asList cannot
					// remove elements, and the iterator must drop messages that fail.
					List<Message> messages = new LinkedList<Message>(Arrays.asList(messagesArray));
					Iterator<Message> iter = messages.iterator();
					while (iter.hasNext()) {
						try {
							Message message = iter.next();
							// Checked before exploreMessage because reading an IMAP message's
							// content in a read-write folder marks it as seen.
							if (message.isSet(Flags.Flag.SEEN)) {
								seenBeforeRetrieval.add(message);
							}
							this.messages.add(exploreMessage(message));
						} catch (IOException e) {
							context.getLog().error("Exploring the content of a message threw an IOException. This can happen when there is a problem with the attached file or when the content of the message could not be aquired. The message was not processed and remains on the server probably marked as read for IMAP." + e.getMessage());
							// Removing the failed message keeps it out of the after-retrieval
							// action, so it is neither deleted nor unflagged.
							iter.remove();
						} catch (MessagingException e) {
							context.getLog().error("Exploring the content of a message threw a MessagingException. This can happen when there is a structural problem with the e-mail, that the client cannot handle The message was not processed and remains on the server probably marked as read for IMAP." + e.getMessage());
							iter.remove();
						}
					}
					PerformAfterRetrievaalActionOnMessages(messages.toArray(new Message[0]));
				} else {
					context.getLog().error("Folder " + mBox + " not found!");
				}
			} catch (MessagingException me) {
				context.getLog().error("An exception occurred while connecting to the mail server and opening the folder. Message: " + me.getMessage());
			} finally {
				if (inbox != null && inbox.isOpen()) {
					try {
						// Closing with expunge set to true is what removes the messages flagged
						// DELETED by the Delete action; the folder is closed before the store.
						inbox.close(true);
					} catch (MessagingException me) {
						context.getLog().error("An exception occurred while closing the folder. Message: " + me.getMessage());
					}
				}
				if (store != null) {
					store.close();
				}
			}
		} else {
			context.getLog().error("Server(" + server + "), username(" + username + ") or password is blank.");
		}
	}

	private HashMap<String, Object> exploreMessage(Message messageToExplore) throws IOException, MessagingException {
		HashMap<String, Object> messageToReturn = new HashMap<String, Object>();
		messageToReturn.put(MessagePart.Subject.name(), messageToExplore.getSubject());

		Address[] from = messageToExplore.getFrom();
		if (from != null && from.length > 0) {
			messageToReturn.put(MessagePart.From.name(), from[0].toString());
		} else {
			messageToReturn.put(MessagePart.From.name(), "");
		}

		Date receivedDate = messageToExplore.getReceivedDate();
		if (receivedDate != null) {
			messageToReturn.put(MessagePart.ReceivedDate.name(), dateFormat.format(messageToExplore.getReceivedDate()));
		} else {
			messageToReturn.put(MessagePart.ReceivedDate.name(), "");
		}

		Date sentDate = messageToExplore.getSentDate();
		if (sentDate != null) {
			messageToReturn.put(MessagePart.SentDate.name(), dateFormat.format(messageToExplore.getSentDate()));
		} else {
			messageToReturn.put(MessagePart.SentDate.name(), "");
		}

		Address[] replyTo = messageToExplore.getReplyTo();
		if (replyTo != null && replyTo.length > 0) {
			messageToReturn.put(MessagePart.ReplyTo.name(), replyTo[0].toString());
		} else {
			// Without a Reply-To header, the sender value already stored under From is reused.
			messageToReturn.put(MessagePart.ReplyTo.name(), messageToReturn.get(MessagePart.From.name()));
		}

		Address[] recipients = messageToExplore.getAllRecipients();
		// A message without recipients yields an empty Recipients string; otherwise addresses are
		// joined with a comma and a space.
		if (recipients == null) {
			recipients = new Address[0];
		}
		StringBuilder recipientsString = new StringBuilder();
		for (Address address : recipients) {
			if (recipientsString.length() == 0) {
				recipientsString.append(address.toString());
			} else {
				recipientsString.append(", " + address.toString());
			}
		}
		messageToReturn.put(MessagePart.Recipients.name(), recipientsString.toString());

		String bodyText = "";
		List<String> attachments = new ArrayList<String>();
		if (messageToExplore.getContent() instanceof Multipart) {
			Multipart mp = (Multipart) messageToExplore.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				MimeBodyPart mbp = (MimeBodyPart) mp.getBodyPart(i);
				String disposition = mbp.getDisposition();
				// A part is stored as a file when its disposition is inline or attachment, or when
				// it is not a text type; a nested multipart such as multipart/alternative is not
				// text, so it is also saved as a file.
				if ((disposition != null && (
											(disposition.equalsIgnoreCase("inline")) || 
											(disposition.equalsIgnoreCase("attachment")))) ||
											(!mbp.isMimeType("text/*"))) {
					attachments.add(saveFile(mbp, (String) messageToReturn.get(MessagePart.Subject.name())).getCanonicalPath());
				} else {
					// Text parts are joined with a blank line between them; for a plain part
					// followed by an HTML part without disposition, the body becomes the plain
					// text, two newlines, then the HTML source.
					if (StringUtils.isEmpty(bodyText)) {
						bodyText = bodyText + handleTextBodyPart(mbp, (String) messageToReturn.get(MessagePart.Subject.name()));
					} else {
						bodyText = bodyText + "\n\n" + handleTextBodyPart(mbp, (String) messageToReturn.get(MessagePart.Subject.name()));
					}
				}
			}
		} else if (messageToExplore.getContent() instanceof InputStream) {
			// A message whose whole content is a file is saved like an attached file.
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			// The whole message, headers included, is serialized and parsed again as a
			// MimeBodyPart so saveFile can read its file name and save its content like any
			// attachment.
			messageToExplore.writeTo(raw);
			attachments.add(saveFile(new MimeBodyPart(new ByteArrayInputStream(raw.toByteArray())), (String) messageToReturn.get(MessagePart.Subject.name())).getCanonicalPath());
		} else {
			// A message that is neither multipart nor a stream is treated as a single text part.
			bodyText = handleTextBodyPart(messageToExplore, (String) messageToReturn.get(MessagePart.Subject.name()));
		}
		messageToReturn.put(MessagePart.Body.name(), bodyText);
		messageToReturn.put(MessagePart.Attachments.name(), attachments);
		return messageToReturn;
	}

	/**
	 * The content is cast to String; any failure, including a non-string content, is logged with
	 * the subject and yields an empty string instead of an exception.
	 */
	private String handleTextBodyPart(Part bodyPart, String subject) {
		String ret = "";
		try {
			ret += (String) bodyPart.getContent();
		} catch (Exception e) {
				context.getLog().error("Cannot handle the text content of the message with Subject: " + subject);
		}
		return ret;
	}

	/**
	 * The target path is built from the attachments directory and a name stripped of directory
	 * parts, then resolved through createFilePath from the parent class.
	 */
	private File saveFile(MimeBodyPart bodyPart, String subject) throws MessagingException, IOException {
		String originalFileName = FilenameUtils.concat(attachmentsDirPath, attachmentFileName(bodyPart.getFileName()));
		String fileName = originalFileName;
		File attachment = createFilePath(context, fileName);
		int i = 0;
		// Existing files are never overwritten: if report.pdf exists, report(0).pdf is tried, then
		// report(1).pdf, and so on until a free name is found.
		while (attachment.exists()) {
			fileName = FilenameUtils.concat(attachmentsDirPath, FilenameUtils.getBaseName(originalFileName) + "(" + i + ")." + FilenameUtils.getExtension(originalFileName));
			attachment = createFilePath(context, fileName);
			i++;
		}
		// Creates any missing directories so that saving to a new attachments directory does not
		// fail.
		attachment.getParentFile().mkdirs();
		bodyPart.saveFile(attachment);
		return attachment;
	}

	/**
	 * Keeps only the last path element, so a name such as ../../x.pdf becomes x.pdf; a bare "." or
	 * ".." becomes "_" or "__" so it cannot name a directory.
	 */
	private static String attachmentFileName(String name) {
		String baseName = FilenameUtils.getName(name);
		if (".".equals(baseName) || "..".equals(baseName)) {
			return baseName.replace('.', '_');
		}
		return baseName;
	}

	/**
	 * Applies the configured action to every message that was returned.
	 */
	private void PerformAfterRetrievaalActionOnMessages(Message[] messages) {
		switch (afterRetrievalAction) {
			// For POP3 this action also leaves the messages untouched.
			case MarkAsRead: {
				// nothing to do because this is done automatically when the folder is opened in read write mode for IMAP
				break;
			}

			case Nothing: {
				// Only IMAP messages are touched; messages that were unseen before retrieval get
				// SEEN cleared again, and a failure is only logged as a warning.
				if (protocol == MailProtocol.imap) {
					for (Message m : messages) {
						try {
							if (!seenBeforeRetrieval.contains(m)) {
								m.setFlag(Flags.Flag.SEEN, false);
							}
						} catch (MessagingException e) {
							context.getLog().warn("Unable to set the SEEN Flag to false. The message might appear as read on the server.");
						}
					}
				}
				break;
			}

			case Delete: {
				for (Message m : messages) {
					try {
						// The DELETED flag only takes effect when execute closes the folder with
						// expunge.
						m.setFlag(Flags.Flag.DELETED, true);
					} catch (MessagingException e) {
						context.getLog().warn("Unable to set the DELETE Flag to true. The message might still appear normally on the server.");
					}
				}
				break;
			}
		}
	}

	private Properties getValidProps() {
		Properties props = new Properties();
		// Both timeouts are in milliseconds, so each is 30 seconds.
		props.put("mail."+protocol+".connectiontimeout", 30000);
		props.put("mail."+protocol+".timeout", 30000);
		if (port > 0) {
			// The same port is set for the plain and the SSL socket factory, for example 993 for
			// both when IMAP with SSL is configured.
			props.put("mail."+protocol+".port", port);
			props.put("mail."+protocol+".ssl.socketFactory.port", port);
		}
		// Use the secure socket if SSL encryption is requested
		props.put("mail."+protocol+".ssl.enable", useSSLEncryption);
		// Only use the specified socket, no fall back to regular 
		props.put("mail."+protocol+".ssl.socketFactory.fallback", false);
		// Both branches set a key under the active protocol's prefix, so the settings of the other
		// protocol never appear in the session.
		if (protocol == MailProtocol.imap) {
			// We want to retrieve the whole message
			props.put("mail."+protocol+".partialfetch", false);
		} else if (protocol == MailProtocol.pop3) {
			// Send RSET before QUIT
			props.put("mail."+protocol+".rsetbeforequit", true);
		}
		return props;
	}

	/**
	 * Combines the filters as subject AND unseen AND (sender1 OR sender2 ...), adding each part
	 * only when it is configured; with a subject, New Only on IMAP and two valid senders, the
	 * result is AndTerm(AndTerm(subject, unseen), OrTerm(from1, from2)).
	 */
	private SearchTerm buildSearchTerm() {
		SearchTerm term = null;

		// Handle the simple SubjetTerm
		if (StringUtils.isNotBlank(subjectFilter)) {
			term = new SubjectTerm(subjectFilter);
		}

		// Handle the unseen flag
		if (unSeenOnly && protocol == MailProtocol.imap) {
			FlagTerm ft = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
			if (term == null) {
				term = ft;
			} else {
				term = new AndTerm(term, ft);
			}
		}

		// Handle the from
		if (!fromFilter.isEmpty()) {
			SearchTerm compositFromTerm = null;
			for (String from : fromFilter) {
				// Blank entries are skipped and addresses that fail to parse are logged and
				// skipped, so if no entry parses no sender restriction is added at all.
				if (StringUtils.isNotBlank(from)) {
					try {
						Address address = new InternetAddress(from);
						FromTerm ft = new FromTerm(address);
						if (compositFromTerm == null) {
							compositFromTerm = ft;
						} else {
							compositFromTerm = new OrTerm(compositFromTerm, ft);
						}
					} catch (AddressException ae) {
						context.getLog().error("Cannot parse the following e-mail Address: " + from + "The e-mail Address will be ignored.");
					}
				}
			}
			if (compositFromTerm != null) {
				if (term == null) {
					term = compositFromTerm;
				} else {
					term = new AndTerm(term, compositFromTerm);
				}
			}
		}
		// Returns null when no filter applies, which makes execute fetch the whole folder.
		return term;
	}
}
