/*
 * Lists the fax journal export formats. Each one carries a message resource key and a file
 * extension, both derived from its name.
 */
package de.galvimex.starface.persistence.databean.statistic;

public enum FileType {
  CSV, PDF;

  String resourceKey;

  String fileExtension;

  private FileType() {
    // For CSV this gives the key jsp.statistic.fax.journal.csv and the extension csv.
    this.resourceKey = "jsp.statistic.fax.journal." + this.name().toLowerCase();
    this.fileExtension = this.name().toLowerCase();
  }

  private FileType(final String fileExtension) {
    this.resourceKey = "jsp.statistic.fax.journal." + this.name().toLowerCase();
    this.fileExtension = fileExtension;
  }

  public String getResourceKey() {
    return this.resourceKey;
  }

  public String getFileExtension() {
    return this.fileExtension;
  }
}
