/*
 * Sends a mail through MailComponent and stores the result in successful. It splits the
 * semicolon-separated recipient string into a set and resolves the attachment resources to
 * readable files. The locale comes from the configured lang property, which defaults to en.
 */
package de.galvimex.starface.module.core.runtime.functions.net;

import de.starface.core.component.config.ConfigComponent;
import de.starface.core.component.utils.MailComponent;
import de.starface.core.component.utils.mailbranding.TemplateType;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Sends an e-mail message.")
public class Email implements IBaseExecutable {

	@InputVar(label="E-mail address", description = "E-mail address to send mail to. Separate multiple recipients by semicolon!")
	public String to;
	
	@InputVar(label="From", description = "The sender's name or address.")
	public String fromName = "";
	
	@InputVar(label="Subject", description = "E-mail subject.")
	public String subject;
	
	@InputVar(label="Message", description = "Text content.")
	public String text;
	
	@InputVar(label="Attachments", description = "One or more files which should be attached to this e-mail.", type = VariableType.FILE_RESOURCE)
	public List<String> attachments;
	
	@InputVar(label="HTML e-mail", description = "Whether to send e-mail as HTML.")
	public Boolean mailBrandingFlag;
	
	@OutputVar(label="Success", description = "Indicates whether the e-mail was send successfully.")
	public Boolean successful;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		
		if(StringUtils.isBlank(to)) {
			successful = false;
			return;
		}
		
		// A missing HTML flag is treated as plain text.
		if(mailBrandingFlag == null) {
			mailBrandingFlag = false;
		}
		
		Set<String> recipients = new HashSet<String>();
		// Recipients are trimmed and deduplicated, so "a@x; b@y;a@x" yields a@x and b@y. split
		// drops trailing empty fields, but an inner empty field, as in "a;;b", adds an empty
		// string.
		for(String str : to.split(";")) {
			recipients.add(str.trim());
		}
		
        // The lang value is used as a bare language code, for example de gives a German locale
        // with no country.
        Locale locale = Locale.of(context.provider().fetch(ConfigComponent.class).getConfiguration().getProperty("lang", "en"));
        
        Map<String, File> attachments = new HashMap<String, File>();
        
        // Resources that are not found, not regular files or not readable are skipped without a
        // message. They are keyed by file name, so a later file with the same name replaces an
        // earlier one. Without attachments the mail is sent without any.
        if(this.attachments != null) {
        	for(String resource : this.attachments) {
        		File file = context.findResourceFile(resource);
        		if(file != null && file.exists() && file.isFile() && file.canRead()) {
        			attachments.put(file.getName(), file);
        		}
        	}
        }
        
		// successful is taken from isSuccess of the send result; exceptions thrown by the
		// component are not caught here and leave execute.
		successful = context.provider().fetch(MailComponent.class).mailTo(recipients)
				.subject(subject)
				.text(text)
				.templateType(TemplateType.USER)
				.locale(locale)
				.fromName(fromName)
				.attachments(attachments)
				.mailBranding(mailBrandingFlag)
				.send()
				.isSuccess();
	}
}
