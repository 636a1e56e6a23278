/*
 * Connects to a mailbox over IMAP or POP3, selects messages with an optional search term, and
 * turns each message into a map. Each map holds header strings, one body text and a list of saved
 * attachment paths. execute builds JavaMail session properties from the inputs, opens the folder
 * read-write and walks the results. For each message, exploreMessage reads the headers, then
 * exploreContent, handleMultipart and handlePart recurse through the MIME tree, appending text
 * parts to one shared StringBuilder and writing non-text parts to disk. Messages whose exploration
 * throws are dropped before the after-retrieval action runs on the rest. Closing the folder with
 * expunge then applies any deletions.
 */
package de.galvimex.starface.module.core.runtime.functions.net;

import de.galvimex.commons.util.StringUtil;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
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
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.FromTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

@Function(description = "Connect to a POP3 or an IMAP server and get the e-mail messages which conform to the filters combined with AND.", name="EMailGet")
public class EMailGet2 extends FileFunction {

	public enum MailProtocol { imap, pop3 }
	public enum MessagePart { Subject, From, Recipients, ReplyTo, ReceivedDate, SentDate, Attachments, Body }
	public enum Encryption { NONE, SSL_TLS, STARTTLS }
	public enum SecurityLevel { High, Normal, Low }
	public enum AfterRetrievalAction { Nothing, MarkAsRead, Delete }
	
	/**
	 * Formats received and sent dates as a four-digit year, month and day separated by slashes,
	 * then the time of day with milliseconds appended after a colon.
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
	
	//Inputs
	@InputVar(description="The protocol used to access the mail box.", label="Protocol")
	public MailProtocol protocol = MailProtocol.imap;
	
	@InputVar(description="The mail server to connect to.", label="Server")
	public String server = "";

	/**
	 * Only a positive value is written into the session properties; zero or a negative value
	 * leaves the port unset, so JavaMail uses the protocol's default.
	 */
	@InputVar(description="Set this argument only if you want to overwrite the default ports: pop3 - (110, 995), imap - (143, 993)", label="Port")
	public int port = 0;

	@InputVar(label = "User name")
	public String username = "";

	@InputVar(label = "Password")
	public String password = "";
	
	@InputVar(description="Define the type of the encryption to use with the connection to the server to prevent eavesdropping. Server side support is required.", label="Encryption")
	public Encryption encryption = Encryption.NONE;
	
	@InputVar(description="Define a security level to associate with the encryption. High (Only Trusted Certificates + Additional Server Identity Checks),"
			+ " Normal (Only Trusted Certificates), Low (Self-Signed Sertificates Allowed)", label="Encryption security level")
	public SecurityLevel securityLevel = SecurityLevel.Normal;
	
	/**
	 * execute replaces this with INBOX whenever the protocol is POP3.
	 */
	@InputVar(description="Folder you want to get the mail from. POP3 only supports 'INBOX'.", label="Folder")
	public String mBox = "INBOX";
	
	@InputVar(description="Return only messages with a subject that contains the word from this filter. Ignored if left empty."
			+ " Support for this filter differs depending on the server if IMAP is used.", label="Subject filter")
	public String subjectFilter = "";
	
	/**
	 * Entries are combined with OR in buildSearchTerm; blank entries and entries that fail to
	 * parse as an address are skipped.
	 */
	@InputVar(type=VariableType.STRING, description="Return only messages from these senders. Ignored if left empty.", label="From filter")
	public List<String> fromFilter = new ArrayList<String>();
	
	@InputVar(description="Return only new messages. Ignored for POP3.", label="New only")
	public boolean unSeenOnly = false;
	
	@InputVar(description="Directory to store the attachments in. Please note, you have to take care of cleaning up the attachments"
			+ " after your work with them is done. If left empty, the default instance directory will be used."
			+ " Relative paths are relative to the instance default data directory.", label="Attachments directory")
	public String attachmentsDirPath = "";
	
	@InputVar(description="Define what happens on the server with the returned messages. 'MarkAsRead' is ignored for POP3.", label="After retrieval action")
	public AfterRetrievalAction afterRetrievalAction = AfterRetrievalAction.Nothing;
		
	//Output
	@OutputVar(description="All messages that conform to the configured filter. "
			+ "Each entry represents a single message represented by a map with the following keys: 'Subject', 'From', 'Recipients', 'ReplyTo', "
			+ "'ReceivedDate', 'SentDate', 'Attachments' and 'Body'. "
			+ "Values are strings, except for the attachments, which is a list of strings that represent the path to the attachment on the file system.", label="Messages")
	public List<HashMap<String, Object>> messages =  new ArrayList<HashMap<String, Object>>();	
	
	/**
	 * Assigned in execute once the credential check passes; the helper methods log through it, so
	 * they must not run before execute sets it.
	 */
	private IRuntimeEnvironment context;

	/**
	 * Collects messages that already had SEEN before this run, so the Nothing action leaves their
	 * read state alone.
	 */
	private List<Message> alreadySeen = new ArrayList<Message>();

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		// Returns without connecting and without output when any credential is blank; the log
		// shows server and user name but never the password.
		if (StringUtils.isBlank(server) || StringUtils.isBlank(username) || StringUtils.isBlank(password)){ 
			context.getLog().error("Server("+server+"), username("+username+") or password is blank."); 
			return; 
		}
		this.context = context;
		
		if((StringUtils.isBlank(server) || protocol == MailProtocol.pop3)) {
			mBox = "INBOX";
		}

		Session session = Session.getInstance(getValidProps()); 
		session.setDebug(false);

		Store store = null; 
		Folder inbox = null;

		try {
			// The enum constants are lowercase, so toString yields the JavaMail store names imap
			// and pop3 directly.
			store = session.getStore(protocol.toString());
			store.connect(server , username , password);
			inbox = store.getFolder(mBox);
			if(inbox==null) {
				context.getLog().error("Folder "+mBox+" not found!");
				return;
			}

			// Read-write access is needed so that the SEEN and DELETED flag changes made later can
			// be stored on the server.
			inbox.open(Folder.READ_WRITE);
			Message[] messagesArray = null;
			
			// A null term means no filter is active, so every message in the folder is fetched.
			SearchTerm term = buildSearchTerm();
			if(term == null) {
				messagesArray = inbox.getMessages();
			} else {
				messagesArray = inbox.search(term);
			}
			
			// Copied into a LinkedList so the iterator can remove failed messages; the fixed-size
			// list from Arrays.asList would throw on remove.
			List<Message> messages = new LinkedList<Message>(Arrays.asList(messagesArray));
			Iterator<Message> iter = messages.iterator();
			while(iter.hasNext()) {
				Message current = iter.next();
				try {
					// SEEN is checked before exploring, because reading the content over IMAP sets
					// that flag.
					if(current.isSet(Flags.Flag.SEEN))
						alreadySeen.add(current);
					this.messages.add(exploreMessage(current));
				} catch (IOException e) {
					context.getLog().error("Exploring the content of a message threw an IOException. "
							+ "This can happen when there is a problem with the attached file or when the content of the message could not be aquired. "
							+ "The message was not processed and remains on the server probably marked as read for IMAP." + e.getMessage());
					// Removing the failed message keeps it out of the after-retrieval action, so
					// that step neither deletes it nor resets its flag.
					iter.remove();
				} catch (MessagingException e) {
					context.getLog().error("Exploring the content of a message threw a MessagingException. "
							+ "This can happen when there is a structural problem with the e-mail, that the client cannot handle"
							+ "The message was not processed and remains on the server probably marked as read for IMAP." + e.getMessage());
					iter.remove();
				}
			}
			
			// Only messages that were explored without an exception reach this call; this local
			// list shadows the output field of the same name.
			PerformAfterRetrievaalActionOnMessages(messages.toArray(new Message[0]));

		} catch (MessagingException me) { context.getLog().error("An exception occurred while connecting to the mail server and opening the folder. Message: " + me.getMessage()); return; }
		finally { if (inbox != null && inbox.isOpen()) inbox.close(true); if (store != null) store.close(); }
	}
	
	/**
	 * Every MessagePart key is put into the map; From, both dates and ReplyTo fall back to empty
	 * strings when the header is missing, while Subject may be null.
	 */
	private HashMap<String, Object> exploreMessage(Message messageToExplore) throws IOException, MessagingException {
		HashMap<String, Object> messageToReturn = new HashMap<String, Object>();
		
		messageToReturn.put(MessagePart.Subject.name(), messageToExplore.getSubject());
		
		Address[] from = messageToExplore.getFrom();
		// Only the first From address is kept.
		if (from != null && from.length > 0)
			messageToReturn.put(MessagePart.From.name(), from[0].toString());
		else
			messageToReturn.put(MessagePart.From.name(), "");
		
		// Both dates go through the shared dateFormat, so received and sent dates have the same
		// layout.
		Date receivedDate = messageToExplore.getReceivedDate();
		if(receivedDate != null)
			messageToReturn.put(MessagePart.ReceivedDate.name(), dateFormat.format(messageToExplore.getReceivedDate()));
		else
			messageToReturn.put(MessagePart.ReceivedDate.name(), "");
		
		
		Date sentDate = messageToExplore.getSentDate();
		if(sentDate != null)
			messageToReturn.put(MessagePart.SentDate.name(), dateFormat.format(messageToExplore.getSentDate()));
		else
			messageToReturn.put(MessagePart.SentDate.name(), "");

		Address[] replyTo = messageToExplore.getReplyTo();
		// Without a Reply-To header, the From value chosen above is reused, which may be the empty
		// string.
		if(replyTo != null && replyTo.length > 0)
			messageToReturn.put(MessagePart.ReplyTo.name(), replyTo[0].toString());
		else
			messageToReturn.put(MessagePart.ReplyTo.name(), messageToReturn.get(MessagePart.From.name()));
		
		Address[] recipients = messageToExplore.getAllRecipients();
		StringBuilder recipientsString = new StringBuilder();
		// Addresses are joined with a comma and a space, for example a@x and b@y give "a@x, b@y";
		// no recipients give an empty string.
		if(recipients != null) {
			for(Address address : recipients) {

				if(recipientsString.length() == 0) { 
					recipientsString.append(address.toString());
				} else { 
					recipientsString.append(", " + address.toString());
				}
			}
		}
		messageToReturn.put(MessagePart.Recipients.name(), recipientsString.toString());
		
		StringBuilder bodyText = new StringBuilder("");
		List<String> attachments = new ArrayList<String>();
		
		Object content = messageToExplore.getContent();
		// When getContent yields an InputStream, the whole message, headers included, is written
		// out and parsed again as a MimeBodyPart, so handlePart can classify it by MIME type.
		if (content instanceof InputStream) {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			messageToExplore.writeTo(raw);
			content = new MimeBodyPart(new ByteArrayInputStream(raw.toByteArray()));
		}
		exploreContent(content, attachments, bodyText);
		
		messageToReturn.put(MessagePart.Body.name(), bodyText.toString());
		// Attachments is the only value that is a List rather than a string; it holds the paths
		// returned by handleNonTextBodyPart.
		messageToReturn.put(MessagePart.Attachments.name(), attachments);
		return messageToReturn;
	}

	/**
	 * Dispatches on the runtime type. Multiparts recurse part by part, MIME parts are classified
	 * by type, and plain strings are appended to the body after a blank line when text is already
	 * present. Anything else is only logged and contributes nothing.
	 */
	private void exploreContent(Object content, List<String> attachments, StringBuilder bodyText) throws MessagingException, IOException {
		if (content instanceof Multipart) {
			handleMultipart((Multipart) content, attachments, bodyText);
		} else if (content instanceof MimeBodyPart) {
			handlePart((MimeBodyPart)content, attachments, bodyText);		
		} else if (content instanceof String) {
			if(bodyText.length() > 0)
				bodyText.append("\n\n");
			bodyText.append(content);
		} else {
			context.getLog().error("Cannot handle the following body part: " + content.toString());
		}
	}
	
	private void handleMultipart(Multipart mp, List<String> attachments, StringBuilder bodyText) throws MessagingException, IOException {
		// Parts are visited in order, so text from several parts appears in the body in message
		// order, separated by blank lines.
		for(int i = 0; i < mp.getCount(); i++) {
			exploreContent(mp.getBodyPart(i), attachments, bodyText);
		}
	}
	
	private void handlePart(MimeBodyPart mbp, List<String> attachments, StringBuilder bodyText) throws MessagingException, IOException {
	
		if(mbp.isMimeType("text/*"))  {
			handleTextBodyPart(mbp, attachments, bodyText);
		} else if (mbp.isMimeType("multipart/*")) {
			exploreContent(mbp.getContent(), attachments, bodyText);
		} else {
			handleNonTextBodyPart(mbp, attachments, bodyText);
		}
	}
	
	
	/**
	 * Failures are logged and swallowed, so one unreadable text part does not stop the rest of the
	 * message from being explored.
	 */
	private void handleTextBodyPart(MimeBodyPart mbp, List<String> attachments, StringBuilder bodyText) {
		try
		{
		if(bodyText.length() > 0)
			bodyText.append("\n\n");
		bodyText.append(mbp.getContent().toString());
		} catch(Exception e) {
			context.getLog().error("Cannot handle the text content of the message: " + e.getMessage());
		}
	}
	
	/**
	 * Saves the part under the attachments directory without overwriting. If report.pdf exists, it
	 * tries report(0).pdf, report(1).pdf and so on until a free name is found. The canonical path
	 * of the written file is added to the attachment list.
	 */
	private void handleNonTextBodyPart(MimeBodyPart mbp, List<String> attachments, StringBuilder bodyText) throws MessagingException, IOException {
		String fileName = getFileNameForNonTextBodyPart(mbp);
		
		String originalPath = FilenameUtils.concat(attachmentsDirPath, fileName);
		String currentPath = originalPath;
		File attachment = createFilePath(context, currentPath);
		int i = 0;
		while (attachment.exists())
		{
			currentPath = FilenameUtils.concat(attachmentsDirPath, FilenameUtils.getBaseName(originalPath) + "(" + i + ")." + FilenameUtils.getExtension(originalPath));
			attachment = createFilePath(context, currentPath);
			i++;
		}

		// Creates any missing parent directories before saving.
		attachment.getParentFile().mkdirs();
		mbp.saveFile(attachment);
		
		attachments.add(attachment.getCanonicalPath());
	}
	
	/**
	 * Decodes an encoded-word file name, keeps its extension and passes only the base name through
	 * StringUtil.makeAsciiCompliant. If decoding throws for any reason, the current time in
	 * milliseconds becomes the name, and that name has no extension.
	 */
	private String getFileNameForNonTextBodyPart(MimeBodyPart mbp) {
		String fileName = null;
		try { fileName = MimeUtility.decodeText(mbp.getFileName()); } catch(Exception e) { fileName = "" + System.currentTimeMillis(); }
		String extension = FilenameUtils.getExtension(fileName);

		fileName = StringUtil.makeAsciiCompliant(FilenameUtils.getBaseName(fileName));

		if (!extension.isEmpty())
			fileName += "." + extension;
		
		return fileName;
	}
	
	
	/**
	 * For IMAP, 'Nothing' clears SEEN on every processed message that was unread before, because reading them set it.
	 * 'MarkAsRead' simply keeps that flag. 'Delete' only flags the messages; removal happens when
	 * the folder is closed with expunge.
	 */
	private void PerformAfterRetrievaalActionOnMessages(Message[] messages) {
		
		switch (afterRetrievalAction) {
		case Nothing:
			// For POP3 the Nothing action changes no flags.
			if(protocol == MailProtocol.imap) {
				for(Message m : messages) {
					if(alreadySeen.contains(m))
						continue;
					try {
						m.setFlag(Flags.Flag.SEEN, false);
					} catch (MessagingException e) {
						context.getLog().warn("Unable to set the SEEN Flag to false. The message might appear as read on the server.");
					}
				}
			}
			break;

		case Delete:
			// Deletion applies to both protocols; a failure on one message is logged and the loop
			// continues with the next.
			for(Message m : messages) 
			{
				try {
					m.setFlag(Flags.Flag.DELETED, true);
				} catch (MessagingException e1) {
					context.getLog().warn("Unable to set the DELETE Flag to true. The message might still appear normally on the server.");
				}
			}
			break;
			
		case MarkAsRead:
		default:
			break;
		}
	}

	/**
	 * Builds JavaMail properties keyed by the protocol name. For example, imap with port 993 and
	 * SSL_TLS yields mail.imap.port=993 and mail.imap.ssl.enable=true, plus connection and read
	 * timeouts of 30000 ms.
	 */
	private Properties getValidProps(){
		Properties props = new Properties();
		//Timeout setting
		props.put(("mail."+ protocol + ".connectiontimeout"), 30000);
		props.put(("mail." + protocol + ".timeout"), 30000);

		if (port > 0){
			props.put("mail."+protocol+".port", port);
		}
		//Encryption configuration
		switch(encryption) {
		case NONE:
			break;
		case SSL_TLS: 
			props.put(("mail." + protocol + ".ssl.enable"), true);
			break;
		case STARTTLS: 
			// With starttls.required set as well, the connection fails instead of continuing
			// unencrypted when the server does not offer STARTTLS.
			props.put(("mail." + protocol + ".starttls.enable"), true);
			props.put(("mail." + protocol + ".starttls.required"), true);
			break;
		}
		
		//Encryption security level configuration
		if(encryption != Encryption.NONE) {
			switch(securityLevel) {
			case High:
				props.put(("mail." + protocol + ".ssl.checkserveridentity"), true);
				break;
			case Low:
				props.put(("mail." + protocol + ".ssl.trust"), "*");
				break;
			case Normal:
			default: 
				break;
			}
		}
		
		//Protocol specific settings
		if(protocol == MailProtocol.imap) {
			// Partial fetch is turned off for IMAP, so message parts are read in one piece rather
			// than in chunks.
			props.put("mail."+protocol+".partialfetch", false);
		} else if(protocol == MailProtocol.pop3) {
			props.put("mail."+protocol+".rsetbeforequit", true);
		}

		
		return props;
	}

	
	/**
	 * Combines up to three filters with AND: subject, unseen flag (IMAP only) and an OR over all
	 * parseable From addresses. For example, subject Invoice, new-only on IMAP and senders a@x and
	 * b@y give And(And(Subject, Flag), Or(From a@x, From b@y)). Returns null when no filter
	 * applies, which execute treats as fetch-all.
	 */
	private SearchTerm buildSearchTerm() {
		SearchTerm term = null;
		FlagTerm ft = null;
		SubjectTerm subt = null;
		FromTerm fromt = null;
		SearchTerm orTerm = null;
		
		if(StringUtils.isNotBlank(subjectFilter))
			subt = new SubjectTerm(subjectFilter);
				
		if(unSeenOnly && protocol == MailProtocol.imap) {
			ft = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
		}
		
		if (!fromFilter.isEmpty())
		{
			for(String from : fromFilter) {
				if(StringUtils.isNotBlank(from))
					try {
						Address address = new InternetAddress(from);
						fromt = new FromTerm(address);
						
						if(orTerm == null) { 
							orTerm = fromt;
						} else {
							orTerm = new OrTerm(orTerm, fromt);
						}
					} catch (AddressException ae) {
						context.getLog().error("Cannot parse the following e-mail Address: " + from + "The e-mail Address will be ignored.");
					}
			}
		}
		
		if(subt != null) { term = subt; }
		
		if(ft != null) {
			if(term == null) {
				term = ft;
			} else {
				term = new AndTerm(term, ft);
			}
		}
		
		if(orTerm != null) {
			if(term == null) {
				term = orTerm;
			} else {
				term = new AndTerm(term, orTerm);
			}
		}
		
		return term;
	}
}
