package de.galvimex.starface.db;

import lombok.Getter;
import lombok.Setter;

/**
 * What a system backup stores and where its file goes.
 */
@Getter
@Setter
public class ExportConfig {

	/**
	 * Whether the call records (with fax, voicemail and recording records) are stored.
	 */
	private boolean storeCdrData;
	private boolean storeChatHistory;
	private boolean storeVoiceboxAnnounces;
	private String comment;
	private String filePath;
}
