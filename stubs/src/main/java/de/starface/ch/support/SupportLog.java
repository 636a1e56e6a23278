// Stand-in for the PBX core: the support log of the call handling, written through log4j (logger "SupportLog").
package de.starface.ch.support;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An entry names the channel count of the call and, where given, the channel.
 */
public class SupportLog {

    private static final Logger log = LogManager.getLogger("SupportLog");

    public void writeLogEntryInfo(String channelCount, String text) {
        log.info("[{}] {}", channelCount, text);
    }

    public void writeLogEntryDebug(String channelCount, String text, String channelName) {
        log.debug("[{}] [{}] {}", channelCount, channelName, text);
    }

    public void writeLogEntryError(String channelCount, String text, String channelName) {
        log.error("[{}] [{}] {}", channelCount, channelName, text);
    }
}
