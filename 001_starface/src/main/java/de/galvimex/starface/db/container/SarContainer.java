package de.galvimex.starface.db.container;

import java.io.File;
import java.util.Properties;

/**
 * A backup file (".sar"): a ZIP archive with the manifest, one CSV file per database table under
 * "db/" (with a header line), the values of the database sequences and the voicebox announce
 * files under "announce/".
 */
public class SarContainer implements IManifestContainer {

	public static final String MANIFEST = "manifest.properties";
	public static final String TABLE_PREFIX = "db/";
	public static final String TABLE_SUFFIX = ".csv";
	public static final String SEQUENCES = "sequences.properties";
	public static final String ANNOUNCE_PREFIX = "announce/";

	public static final String CREATE_TIME = "createTime";
	public static final String SOFTWARE_VERSION = "softwareVersion";
	public static final String COMMENT = "comment";
	public static final String CDR_STORED = "cdrStored";
	public static final String VOICEBOX_ANNOUNCES_STORED = "voiceboxAnnouncesStored";
	public static final String CHAT_HISTORY_STORED = "chatHistoryStored";

	private final File file;
	private final Properties manifest;

	public SarContainer(File file, Properties manifest) {
		this.file = file;
		this.manifest = manifest;
	}

	@Override
	public long getCreateTime() {
		return Long.parseLong(manifest.getProperty(CREATE_TIME, "0"));
	}

	@Override
	public String getSoftwareVersion() {
		return manifest.getProperty(SOFTWARE_VERSION);
	}

	@Override
	public String getComment() {
		return manifest.getProperty(COMMENT);
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public boolean getOptStored() {
		return Boolean.parseBoolean(manifest.getProperty(CDR_STORED));
	}

	@Override
	public boolean getVoiceboxAnnouncesStored() {
		return Boolean.parseBoolean(manifest.getProperty(VOICEBOX_ANNOUNCES_STORED));
	}
}
