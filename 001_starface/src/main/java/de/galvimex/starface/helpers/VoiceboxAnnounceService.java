package de.galvimex.starface.helpers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The announce (greeting) files of the voiceboxes. An announce is stored once as
 * "&lt;filename&gt;.wav" in {@link #ANNOUNCE_DIR}; a voicebox plays the copies "busy.wav" and
 * "unavail.wav" in its Asterisk mailbox directory.
 */
public class VoiceboxAnnounceService {

	private static final Logger log = LogManager.getLogger(VoiceboxAnnounceService.class);

	public static final File ANNOUNCE_DIR = new File("/var/starface/voicemail/announce");

	public static final File VOICEMAIL_SPOOL_DIR = new File("/var/spool/asterisk/voicemail");

	/**
	 * @return Asterisk's directory of the mailbox, "&lt;spool&gt;/&lt;context&gt;/&lt;mailbox&gt;"
	 */
	public File getVoicemailDirForMailbox(String context, String mailbox) {
		return new File(new File(VOICEMAIL_SPOOL_DIR, context), mailbox);
	}

	/**
	 * @return the files in the announce directory; empty if it does not exist
	 */
	public Collection<File> getAnnounceFiles() {
		File[] files = ANNOUNCE_DIR.listFiles();
		return files == null ? List.of() : Arrays.asList(files);
	}

	/**
	 * Copies the busy and the unavailable announce into the mailbox directory. An announce without
	 * a file (e.g. the default announce "0") removes the mailbox's copy, so that Asterisk plays
	 * its standard greeting.
	 *
	 * @return false if a file could not be copied or removed
	 */
	public boolean copyFilesForVoicebox(String mailbox, String context, String busyFilename, String unavailableFilename) {
		File dir = getVoicemailDirForMailbox(context, mailbox);
		try {
			copyAnnounce(busyFilename, new File(dir, "busy.wav"));
			copyAnnounce(unavailableFilename, new File(dir, "unavail.wav"));
			return true;
		} catch (IOException e) {
			log.error("Cannot copy the announce files of mailbox " + mailbox + "@" + context, e);
			return false;
		}
	}

	private void copyAnnounce(String filename, File target) throws IOException {
		File source = new File(ANNOUNCE_DIR, filename + ".wav");
		if (source.isFile()) {
			FileUtils.copyFile(source, target);
		} else if (target.exists()) {
			FileUtils.forceDelete(target);
		}
	}
}
