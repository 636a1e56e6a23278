package de.galvimex.starface.frontend.addressbook.form;

import java.nio.file.Path;

import lombok.Getter;
import lombok.Setter;

/**
 * The contact import: the uploaded file and the folder the contacts go to.
 */
@Getter
@Setter
public class UploadContactForm {

	private Path importFile;
	private String folder;
	private int selectedFolderIndex;
}
