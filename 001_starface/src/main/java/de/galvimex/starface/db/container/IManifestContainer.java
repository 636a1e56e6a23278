package de.galvimex.starface.db.container;

import java.io.File;

/**
 * A backup file and its manifest.
 */
public interface IManifestContainer {

	/**
	 * @return when the backup was made, in milliseconds since the epoch
	 */
	long getCreateTime();

	/**
	 * @return the release version of the PBX that made the backup
	 */
	String getSoftwareVersion();

	String getComment();

	File getFile();

	/**
	 * @return whether the backup holds the call records (with fax, voicemail and recording records)
	 */
	boolean getOptStored();

	boolean getVoiceboxAnnouncesStored();
}
