package de.galvimex.starface.module.core.runtime;

import de.starface.ch.processing.externalService.module.datatypes.WaitingThread;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Runtime environment for AGI-Extensions.
 * 
 * @see IRuntimeEnvironment
 * 
 */
public interface IAGIRuntimeEnvironment extends IRuntimeEnvironment {
	/**
	 * Per the setter below, this name is set when AGI started the module; for other starts the
	 * interface defines no value.
	 */
	String getCallerChannelName();

	String getBlockedChannelName();

	/**
	 * Sets the channel name of the caller. If the initiator of the module is AGI.
	 * 
	 * @param callerChannelName
	 *            the channel name of the caller
	 */
	void setCallerChannelName(String callerChannelName);

	/**
	 * Sets ignored instance ids, which are already running for this module.
	 * 
	 * @param ignoreModuleInstanceIds
	 *            the ignored instance ids
	 */
	void setIgnoreModuleInstanceIds(Set<String> ignoreModuleInstanceIds);

	/**
	 * 
	 * @return ignored instance ids, which are already running for this module
	 */
	Optional<Set<String>> getIgnoreModuleInstanceIds();

	UUID getModuleAccessToken();

	/**
	 * Block the channel.
	 * 
	 * @return the blocked channel name
	 */
	String blockChannelName();

	/**
	 * Unblock the channel.
	 * 
	 * @return the unblocked channel name
	 */
	String unblockChannelName();

	/**
	 * Returns {@code true} if this execution context has an open channel created by AGI.
	 * 
	 * @return {@code true} if this execution context has an open channel created by AGI
	 */
	boolean hasOpenChannel();

	/**
	 * Returns the waiting agi thread or {@code null} if this execution context was not executed by AGI.
	 * 
	 * @return the waiting thread for releasing
	 */
	WaitingThread getWaitingAgiThread();

	/**
	 * Marks, that the call was modified by a function.
	 */
	void setCallModified();

	/**
	 * 
	 * @return {@code true} if modules were called which modified the call
	 */
	boolean isCallModified();
}
