/*
 * Callback that receives ProgressData updates; implementations decide how to report them.
 */
package de.galvimex.starface.persistence.connector.addressbook;

public interface ProgressObserver {

	void updateProgress(ProgressData progressHandler);

}
