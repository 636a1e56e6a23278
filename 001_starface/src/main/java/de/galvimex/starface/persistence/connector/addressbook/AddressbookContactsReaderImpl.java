/*
 * Imports address-book contacts from a semicolon-separated file whose first line holds the column
 * headers. Each data line becomes a ContactFormWrapper that carries the upload form's folder. Only
 * columns whose field name exists in the handler's element list are taken. Phone-type fields get
 * property addons that link them to a short-dial value under a shared grouping index. Registered
 * observers receive an estimated progress update after each record.
 */
package de.galvimex.starface.persistence.connector.addressbook;

import com.csvreader.CsvReader;

import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.frontend.addressbook.form.AddressbookContact;
import de.galvimex.starface.frontend.addressbook.form.ContactFormWrapper;
import de.galvimex.starface.frontend.addressbook.form.DataEntry;
import de.galvimex.starface.frontend.addressbook.form.TemplateContactHeader;
import de.galvimex.starface.frontend.addressbook.form.UploadContactForm;
import de.galvimex.starface.helpers.StringParameter;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookelementHb;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookelementHb.AddressbookelementType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddressbookContactsReaderImpl implements AddressbookContactsReader {

    protected final Logger log = LogManager.getLogger(this.getClass());

    /**
     * Filled through addProgressObserver before read; every observer is notified once per imported
     * record.
     */
    private final List<ProgressObserver> progressObservers = new ArrayList<>();

    @Override
    public void addProgressObserver(ProgressObserver progressObserver) {
        progressObservers.add(progressObserver);
    }

    @Override
    public List<ContactFormWrapper> read(File uploadFile, UploadContactForm uploadContactForm) {

        List<ContactFormWrapper> records = new ArrayList<>();
        Map<String, AddressbookelementHb> suportedFields;
        // Field names are keys, so a later element with the same field name replaces an earlier
        // one.
        AddressBookInterface addressBookInterface = StarfaceComponentProvider.getInstance().fetch(AddressBookHandler.class).getAddressBookInterface();


        List<AddressbookelementHb> fullElementList = addressBookInterface.getAddressbookSettings().getFullElementList();
        String shortDialField = addressBookInterface.getAddressbookSettings().getShortDialField();
        boolean canHandleAddons = addressBookInterface.canHandlePropertyAddons();

        suportedFields = new HashMap<>();
        for (AddressbookelementHb field : fullElementList) {
            suportedFields.put(field.getField(), field);
        }

        // Used only for the progress estimate below.
        int fileSize = (int) uploadFile.length();
        try (Reader br = new BufferedReader(new InputStreamReader(new FileInputStream(uploadFile)))) {

            CsvReader reader = new CsvReader(br, ';');
            // Empty lines are still returned by the CSV reader, but the ';' check below drops
            // them.
            reader.setSkipEmptyRecords(false);

            reader.readHeaders();
            while (reader.readRecord()) {

                if (!StringUtils.contains(reader.getRawRecord(), ";")) {
                    log.warn("Skipping contact ( no ';' used in line ) {}", reader.getRawRecord());
                    continue;
                }

                // Estimates the number of lines from the current line length. A 10000-byte file
                // with a 50-byte line gives 200, so after 20 records the observer gets 20 / 400 =
                // 0.05. The estimate changes as line lengths vary.
                long overallSteps = fileSize / reader.getRawRecord().getBytes().length;

                ContactFormWrapper contactForm = new ContactFormWrapper();
                contactForm.setSelectedFolderIndex(uploadContactForm.getSelectedFolderIndex());
                contactForm.setRowNumber(getRowNumber(reader));

                AddressbookContact contact = new AddressbookContact();

                contact.setFolder(uploadContactForm.getFolder());
                contact.setId("");

                Map<String, DataEntry> contactProperties = new HashMap<>();
                Map<String, DataEntry> propertyAddons = new HashMap<>();
                contact.setContactProperties(contactProperties);
                contact.setPropertyAddons(propertyAddons);

                int columnCount = reader.getColumnCount();
                // grouping indices for addons start at 1
                int groupingIndex = 1;

                // A short-dial header is redirected to the field it belongs to (getFieldFor), so
                // its value attaches to that phone field and not to a property of its own.
                for (int x = 0; x < columnCount; x++) {
                    String header = reader.getHeader(x);
                    TemplateContactHeader contactHeader = TemplateContactHeader.fromString(header);
                    String key = contactHeader.getFieldName();

                    boolean isShortDialField = StringUtils.equals(shortDialField, key);
                    if (isShortDialField) {
                        key = contactHeader.getFieldFor();
                    }

                    AddressbookelementHb element = suportedFields.get(key);

                    if (element != null) {
                        String value = reader.get(header);
                        value = StringParameter.cutInjectionChars(value);

                        // Non-numeric short-dial values, including empty ones, are stored as an
                        // empty string.
                        if (isShortDialField && !StringUtils.isNumeric(value)) {
                            log.trace("Unsupported shortdial.NAN {}", value);
                            value = "";
                        }
                        // Phone-type fields get an addon under a grouping index. The addon is
                        // named after the short-dial field and carries the short-dial value.
                        if (canHandleAddons && supportAddons(element.getType())) {

                            // Example, phone column then its short-dial column: phone gets index
                            // "1" and an empty addon "1", and groupingIndex ends at 3. The
                            // short-dial column finds phone's grouping "1", keeps it and
                            // overwrites addon "1" with its value. In the reverse order, phone
                            // replaces the empty property but leaves the filled addon alone.
                            String index;

                            DataEntry dataEntry = contactProperties.get(key);

                            if (dataEntry != null) {
                                index = dataEntry.getGrouping();
                            } else {
                                index = String.valueOf(groupingIndex);
                            }

                            // A grouping of "0" or one with no addon yet gets a fresh index,
                            // skipping indices already used by addons.
                            if ("0".equals(index) || !propertyAddons.containsKey(index)) {
                                index = String.valueOf(groupingIndex);
                                groupingIndex++;

                                while (propertyAddons.containsKey(index)) {
                                    index = String.valueOf(groupingIndex);
                                    groupingIndex++;
                                }
                            }

                            if (dataEntry != null && isShortDialField) {
                                dataEntry.setGrouping(index);
                            } else {
                                dataEntry = new DataEntry(key, isShortDialField ? "" : value, index);
                                dataEntry.setHasAddon(true);
                                contactProperties.put(key, dataEntry);
                            }
                            // The phone column creates an addon only if none exists, so it never
                            // overwrites a short-dial value stored under the same index.
                            if (isShortDialField || !propertyAddons.containsKey(index)) {
                                dataEntry = new DataEntry(shortDialField, isShortDialField ? value : "", index);
                                propertyAddons.put(index, dataEntry);
                            }
                            // This second increment leaves gaps in the indices, e.g. 1 and then 3.
                            groupingIndex++;
                        } else {
                            contactProperties.put(key, new DataEntry(key, value));
                        }
                    } else {
                        log.trace("Unsupported field: {}", header);
                    }
                }
                contactForm.setContact(contact);
                records.add(contactForm);

                // Both values are computed after the record is added, so the first update reports
                // one record.
                progressObservers.forEach(o -> o.updateProgress(
                        new ProgressData(records.size(), records.size()/(getOverallSteps(overallSteps)))));
            }
        } catch (Exception ex) {
            // Any exception stops reading; the records read so far are still returned.
            log.warn("File {}: Line contains unexpected input", uploadContactForm.getImportFile().getFileName(), ex);
        }
        return records;
    }

    private double getOverallSteps(long overallSteps) {
        return overallSteps * 2;
    }

    /**
     * The first data record has index 0 and maps to row 2.
     */
    private long getRowNumber(CsvReader reader) {
        // for data rows the current record index starts always at 0
        // so we add one row for the header + one row because
        // the fact that the table index starts with 1
        return reader.getCurrentRecord() + 2;
    }

    /**
     * True for exactly five phone-like element types; only these get addon grouping.
     */
    public boolean supportAddons(AddressbookelementType type) {
        return (AddressbookelementType.TELEPHONE == type || AddressbookelementType.MOBILEPHONE == type ||
                AddressbookelementType.WORKPHONE == type || AddressbookelementType.PRIVATEPHONE == type ||
                AddressbookelementType.FAX == type);
    }

}
