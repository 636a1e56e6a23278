/*
 * Stores, reads, updates, deletes and searches address book contacts in an LDAP directory, and
 * resolves incoming phone numbers to contacts. initInterface must run first: it builds the
 * connection pool, reads the server's root DSE through registered quirks, registers integrations
 * and then picks the search, collection and estimation strategies from the detected server type.
 * The CRUD methods turn public contact ids into DNs with decodeLdapId and hand encoded DNs back.
 * Searches go from search through searchImpl and buildSearchFilter to performLDAPSearch.
 * Phone-like input becomes a wildcard term that resolvePhoneNumber narrows to one exact match.
 */
package de.galvimex.starface.persistence.connector.addressbook;

import callhandling.dataservicelayer.postgresql.gateway.NumberPostgreSqlGateway;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.RootDSE;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import de.starface.callhandling.Callhandling;
import de.starface.ch.utils.ExternalNumberUtils;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.config.ConfigComponent;
import de.starface.core.component.events.StarfaceEventService;
import de.starface.core.component.reporting.ReportEvent;
import de.galvimex.starface.ajax.AutocompleteAjaxHandler;
import de.galvimex.starface.filters.i18nFilter;
import de.galvimex.starface.frontend.addressbook.form.AddressbookContact;
import de.galvimex.starface.frontend.addressbook.form.DataEntry;
import de.galvimex.starface.frontend.addressbook.form.SearchResultWithEstimate;
import de.galvimex.starface.helpers.ValidateUtils;
import de.galvimex.starface.helpers.ldap.LDAPPoolSource;
import de.galvimex.starface.helpers.ldap.LDAPSourceConfiguration;
import de.galvimex.starface.helpers.ldap.LDAPSourceConfigurationException;
import de.galvimex.starface.helpers.ldap.integrations.LDAPIntegrationContext;
import de.galvimex.starface.helpers.ldap.integrations.ServerTypeDetector;
import de.galvimex.starface.helpers.ldap.integrations.estos.MetaDirectoryIntegration;
import de.galvimex.starface.helpers.ldap.integrations.estos.MetaDirectorySearchUserIdIntegration;
import de.galvimex.starface.helpers.ldap.integrations.estos.ServerTypeIntegration;
import de.galvimex.starface.helpers.ldap.integrations.quirks.RootDSEQuirk;
import de.galvimex.starface.manager.beans.SearchBean;
import de.galvimex.starface.persistence.connector.addressbook.ldap.collector.DefaultLDAPEntryCollector;
import de.galvimex.starface.persistence.connector.addressbook.ldap.collector.LDAPEntryCollector;
import de.galvimex.starface.persistence.connector.addressbook.ldap.collector.LegacyLDAPEntryCollector;
import de.galvimex.starface.persistence.connector.addressbook.ldap.estimator.DefaultLDAPResultEstimator;
import de.galvimex.starface.persistence.connector.addressbook.ldap.estimator.LDAPResultEstimator;
import de.galvimex.starface.persistence.connector.addressbook.ldap.estimator.LegacyLDAPResultEstimator;
import de.galvimex.starface.persistence.connector.addressbook.ldap.misc.AttributeFilterCreator;
import de.galvimex.starface.persistence.connector.addressbook.ldap.misc.AttributeFilters;
import de.galvimex.starface.persistence.connector.addressbook.ldap.misc.IntegrationRegistry;
import de.galvimex.starface.persistence.connector.addressbook.ldap.misc.QuirkRegistry;
import de.galvimex.starface.persistence.connector.addressbook.ldap.search.DefaultLDAPSearch;
import de.galvimex.starface.persistence.connector.addressbook.ldap.search.LDAPSearch;
import de.galvimex.starface.persistence.connector.addressbook.ldap.search.LegacyLDAPSearch;
import de.galvimex.starface.persistence.connector.addressbook.ldap.search.MetaDirectorySearchUserIdLDAPSearch;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookelementHb;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbooksettingHb;
import de.galvimex.starface.persistence.hibernate.addressbook.ConnectorHb;
import de.galvimex.starface.persistence.hibernate.reporting.ReportCategory;
import de.galvimex.starface.persistence.hibernate.reporting.ReportEntry;
import de.galvimex.starface.persistence.hibernate.reporting.ReportPriority;
import de.galvimex.starface.util.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each instance owns one connection pool, which initInterface replaces and close releases. Each
 * public operation checks the pool for null first, so an instance whose configuration failed to
 * load answers with null, an empty result or an AddressBookException.
 */
public class LDAPInterface extends AddressbookConfiguration implements AddressBookInterface, AutoCloseable {
    /**
     * Marks an id as a Base64 DN. Ids without this prefix are handled as raw DNs by decodeLdapId.
     */
    public static final String ENCODED_LDAP_ID_PREFIX = "encoded";

    private static final Logger log = LogManager.getLogger(LDAPInterface.class);
    /**
     * Stays null until initInterface builds a valid LDAPSourceConfiguration.
     */
    protected LDAPPoolSource ldapPoolSource;
    /**
     * Null means "not set": initInterface then fills it from the setup value ldap_tls. Once
     * filled, later initInterface calls keep it.
     */
    private Boolean useSecureConnection = null;
    private Boolean verifyCertificates = null;
    private final IntegrationRegistry integrationRegistry = new IntegrationRegistry();
    /**
     * Quirks are registered in initInterface before integrations, because registerIntegrations
     * reads the root DSE through getRootDSE, which applies them.
     */
    private final QuirkRegistry quirkRegistry = new QuirkRegistry();
    public static final SearchScope DEFAULT_SEARCH_SCOPE = SearchScope.SUB;
    public static final String DEFAULT_SORT_ATTRIBUTE = "sn";
    private static final String LDAP_MISSING_FEATURE_SUBJECT = "de.galvimex.starface.addressbook.missing.feature";
    private static final String LDAP_MISSING_FEATURE_SSS_DETAIL = "de.galvimex.starface.addressbook.missing.feature.sss";
    private static final String LDAP_MISSING_FEATURE_VLV_DETAIL = "de.galvimex.starface.addressbook.missing.feature.vlv";
    /**
     * These three defaults stay in place unless configureSearch replaces them after the server
     * type is known.
     */
    private LDAPSearch ldapSearch = new DefaultLDAPSearch();
    private LDAPEntryCollector ldapEntryCollector = new DefaultLDAPEntryCollector(this);
    private LDAPResultEstimator ldapResultEstimator = new DefaultLDAPResultEstimator();

    public LDAPInterface(final StarfaceComponentProvider componentProvider) {
        super(componentProvider);
    }

    /**
     * Only an EXACT_MATCH contact is returned. NSN and SHORT_NSN matches are collected only so
     * they can be logged at debug level as possible fallbacks. Field values of four characters or
     * fewer are skipped. Values that fail to parse are logged and ignored. For non-short match
     * types, a later contact overwrites an earlier one with the same type.
     */
    @Nullable
    static AddressbookContact selectBestMatchedContact(Collection<AddressbookContact> resolveList, Collection<String> fieldNames, Phonenumber.PhoneNumber inputNumber, String defaultRegion) {
        EnumMap<PhoneNumberUtil.MatchType, AddressbookContact> matches = new EnumMap<>(PhoneNumberUtil.MatchType.class);
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();


        String prevShortMatch = null;

        contactLoop:
        for (AddressbookContact c :
                resolveList) {
            for (String fieldName : fieldNames) {
                DataEntry dataEntry = c.getContactProperties().get(fieldName);
                if (dataEntry != null && StringUtils.isNotBlank(dataEntry.getValue()) && dataEntry.getValue().length() > 4) {
                    try {
                        Phonenumber.PhoneNumber parsedNumber = phoneNumberUtil.parse(dataEntry.getValue(), defaultRegion);
                        PhoneNumberUtil.MatchType numberMatch = phoneNumberUtil.isNumberMatch(inputNumber, parsedNumber);
                        // Of several short matches, the one with the longer national significant
                        // number wins. For example, a contact with NSN 301234 is replaced by a
                        // later one with 3012345. A later match of equal length does not replace
                        // the earlier one.
                        if (numberMatch == PhoneNumberUtil.MatchType.SHORT_NSN_MATCH) {
                            String shortNumber = phoneNumberUtil.getNationalSignificantNumber(parsedNumber);
                            if (prevShortMatch == null) {
                                prevShortMatch = shortNumber;
                                matches.put(numberMatch, c);
                            } else if (shortNumber.length() > prevShortMatch.length()) {
                                prevShortMatch = shortNumber;
                                matches.put(numberMatch, c);
                            }
                        } else {
                            matches.put(numberMatch, c);
                        }
                        // The first exact match ends both loops, so the fields and contacts after
                        // it are never parsed.
                        if (numberMatch == PhoneNumberUtil.MatchType.EXACT_MATCH) {
                            break contactLoop;
                        }
                    } catch (NumberParseException e) {
                        log.debug(e);
                    }
                }
            }
        }
        AddressbookContact matchedContact = matches.get(PhoneNumberUtil.MatchType.EXACT_MATCH);
        if (matchedContact == null && log.isDebugEnabled()) {
            log.debug("No exact phone number match with country code and area code");
            AddressbookContact notMatchedContact = matches.get(PhoneNumberUtil.MatchType.NSN_MATCH);
            if (notMatchedContact == null) {
                log.debug("No phone number match with area code and trunk number");
                notMatchedContact = matches.get(PhoneNumberUtil.MatchType.SHORT_NSN_MATCH);
            }
            if (notMatchedContact != null) {
                log.debug("This could have been a fallback phone number match: \n{}", notMatchedContact);
            }
        }
        return matchedContact;
    }

    /**
     * replaceEach works in a single pass, so the backslash that each replacement adds is not
     * escaped again. Asterisks are left alone, which keeps the wildcards built by
     * createLdapSearchTermForPhoneNumber intact.
     */
    static String escapeSearchTerm(String text) {
        return StringUtils.replaceEach(text, new String[]{"(", ")", "\\"}, new String[]{"\\28", "\\29", "\\5c"});
    }

    /**
     * Escapes the DN special characters in a relative name, then trims the result. For example,
     * "Doe, John" becomes "Doe\, John".
     */
    static String escapeDN(final String input) {
        return StringUtils.replaceEach(input, new String[]{",", "\\", "#", "+", "<", ">", ";", "\"", "="}, new String[]{"\\,", "\\\\", "\\#", "\\+", "\\<", "\\>", "\\;", "\\\"", "\\="}).trim();
    }

    /**
     * Builds a compact trace form such as [{id;name;family first},{...}]. It is only called lazily
     * from a trace log supplier in searchImpl.
     */
    static String resultListToCustomTraceString(Collection<AddressbookContact> contacts) {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (AddressbookContact contact : contacts) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            sb.append("{").append(contact.getId()).append(";").append(contact.getName()).append(";").append(contact.getFamilyname()).append(" ").append(contact.getFirstname()).append("}");

        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Reverses encodeLdapId. Empty or null input gives "", and input without the prefix is
     * returned unchanged, so raw DNs pass through. The Base64 part after the prefix is decoded
     * with the platform default charset.
     */
    public static String decodeLdapId(String encodedId) {
        if (StringUtils.isEmpty(encodedId)) {
            return "";
        }
        if (!StringUtils.startsWith(encodedId, ENCODED_LDAP_ID_PREFIX)) {
            return encodedId;
        }
        return new String(Base64.decodeBase64(StringUtils.substringAfter(encodedId, ENCODED_LDAP_ID_PREFIX)));
    }

    /**
     * Turns a DN into the prefix plus URL-safe Base64 (no padding) of its default-charset bytes.
     * An id that already starts with the prefix is returned unchanged with a warning, so it is
     * never encoded twice.
     */
    public static String encodeLdapId(String ldapId) {
        if (StringUtils.isEmpty(ldapId)) {
            return "";
        }
        if (ldapId.startsWith(ENCODED_LDAP_ID_PREFIX)) {
            log.warn("Already encoded: {}", ldapId);
            return ldapId;
        }
        return ENCODED_LDAP_ID_PREFIX + Base64.encodeBase64URLSafeString(ldapId.getBytes());
    }

    @Override
    public boolean canMoveContacts() {
        return false;
    }

    @Override
    public boolean canHandlePropertyAddons() {
        return false;
    }

    @Override
    public void initInterface(@Nonnull final ConnectorHb connector) {

        // Closes any earlier pool first, so calling initInterface again does not leak connections.
        if (ldapPoolSource != null) {
            ldapPoolSource.close();
            ldapPoolSource = null;
        }

        ConfigComponent configComponent = componentProvider.fetch(ConfigComponent.class);
        if (verifyCertificates == null) {
            // Setup defaults are read only while the flags are still null, so values passed to the
            // setters before initialization take priority.
            verifyCertificates = configComponent.getSetupValueAsBoolean("ldap_validate_tls", false);
        }
        if (useSecureConnection == null) {
            useSecureConnection = configComponent.getSetupValueAsBoolean("ldap_tls", false);
        }
        LDAPSourceConfiguration config = null;

        try {
            // If the configuration cannot be built, the error is logged and the pool stays null.
            // The base class is still initialized below.
            config = LDAPSourceConfiguration.fromConnectorHb(connector, useSecureConnection, verifyCertificates);
        } catch (LDAPException | LDAPSourceConfigurationException e) {
            log.error("Error while initializing LDAP interface", e);
        }

        if (config != null) {
            ldapPoolSource = new LDAPPoolSource(config);
            // The order matters: quirks must exist before the root DSE is read for integrations.
            // Integrations must exist before detectFeatures and configureSearch call
            // requiresLegacySearch, which reads ServerTypeIntegration.
            quirkRegistry.registerQuirks();
            registerIntegrations();
            detectFeatures();
            configureSearch();
        }
        super.initialize(connector);
    }

    /**
     * Legacy servers get all three legacy strategies. Otherwise the default collector and
     * estimator stay, and the search is replaced only when the
     * MetaDirectorySearchUserIdIntegration was registered as available.
     */
    private void configureSearch() {
        if (requiresLegacySearch()) {
            ldapSearch = new LegacyLDAPSearch();
            ldapEntryCollector = new LegacyLDAPEntryCollector(this);
            ldapResultEstimator = new LegacyLDAPResultEstimator();
        } else {
            integrationRegistry.withIntegration(MetaDirectorySearchUserIdIntegration.class, integration -> {
                ldapSearch = new MetaDirectorySearchUserIdLDAPSearch(integration);
            });
        }
    }

    /**
     * Only SAMBA, ESTOS_META_DIRECTORY and UNBOUND_ID use the default search. A missing
     * ServerTypeIntegration maps to UNKNOWN, and UNKNOWN falls to the legacy branch.
     */
    private boolean requiresLegacySearch() {
        ServerTypeDetector.ServerType serverType = integrationRegistry.withIntegration(ServerTypeIntegration.class, ServerTypeIntegration::getServerType).orElse(ServerTypeDetector.ServerType.UNKNOWN);
        return switch (serverType) {
            case SAMBA, ESTOS_META_DIRECTORY, UNBOUND_ID -> false;
            default -> true;
        };
    }

    private void registerIntegrations() {
        // Borrows one pooled connection only for reading the root DSE. Each integration gets the
        // same context. If the lookup fails, no integration is registered and the legacy search is
        // chosen later.
        try (LDAPConnection connection = ldapPoolSource.getConnection()) {
            LDAPIntegrationContext context = new LDAPIntegrationContext(getRootDSE(connection), componentProvider);
            integrationRegistry.registerIntegration(MetaDirectoryIntegration.class, context);
            integrationRegistry.registerIntegration(ServerTypeIntegration.class, context);
            integrationRegistry.registerIntegration(MetaDirectorySearchUserIdIntegration.class, context);
        } catch (LDAPException e) {
            log.atError().withThrowable(e).log("Error while registering LDAP integrations");
        }
    }

    /**
     * Returns the rootDSE of the LDAP server.
     * This also applies the necessary quirks to the rootDSE.
     *
     * @param connection the LDAP connection
     * @return the rootDSE
     * @throws LDAPException if the rootDSE could not be retrieved
     */
    private RootDSE getRootDSE(LDAPConnection connection) throws LDAPException {
        // mergeEntries yields a separate Entry that the quirks can modify, while the server type
        // is detected from the unmodified root DSE. The result is rebuilt as a RootDSE from the
        // adjusted entry.
        RootDSE rootDSEOriginal = connection.getRootDSE();
        Entry rootDSE = Entry.mergeEntries(rootDSEOriginal);
        ServerTypeDetector.ServerType serverType = ServerTypeDetector.serverTypeFrom(rootDSEOriginal);
        RootDSEQuirk.Context quirkContext = new RootDSEQuirk.Context(rootDSE, connection, serverType);
        quirkRegistry.applyQuirksFor(RootDSEQuirk.class, quirk -> quirk.apply(quirkContext));
        return new RootDSE(rootDSE);
    }

    /**
     * Detect the supported features of the LDAP server.
     */
    private void detectFeatures() {
        // Legacy servers are not checked for sort or virtual list view controls.
        if (requiresLegacySearch()) {
            return;
        }
        try (LDAPConnection connection = ldapPoolSource.getConnection()) {
            // Reads the supported controls through getRootDSE, so quirks can add or remove
            // advertised controls before the check.
            List<String> controls = Arrays.asList(getRootDSE(connection).getSupportedControlOIDs());
            List<String> errors = new ArrayList<>();
            // The log lines tie this OID to server-side sort. A missing control adds its resource
            // key to the list for one combined report.
            if (controls.contains("1.2.840.113556.1.4.473")) {
                log.info("LDAP server supports mandatory ServerSideSortRequestControl");
            } else {
                log.error("LDAP server doesn't support mandatory ServerSideSortRequestControl");
                errors.add(LDAP_MISSING_FEATURE_SSS_DETAIL);
            }
            // The log lines tie this OID to virtual list view.
            if (controls.contains("2.16.840.1.113730.3.4.9")) {
                log.info("LDAP server supports mandatory VirtualListViewRequestControl");
            } else {
                log.error("LDAP server doesn't support mandatory VirtualListViewRequestControl");
                errors.add(LDAP_MISSING_FEATURE_VLV_DETAIL);
            }
            if (!errors.isEmpty()) {
                reportMandatoryFeaturesError(errors);
            }
        } catch (LDAPException e) {
            log.atError().withThrowable(e).log("Error while detecting LDAP server features");
        }
    }

    /**
     * The report text is the localized subject followed by each localized detail on its own line.
     * The details alone are passed as the second field. Publishing is asynchronous and goes
     * through the global provider instance rather than the injected one.
     */
    private void reportMandatoryFeaturesError(List<String> detailResourceKey) {
        Locale serverLocale = i18nFilter.getLocale();
        String subject = Message.getMessage(serverLocale, LDAP_MISSING_FEATURE_SUBJECT);
        String details = detailResourceKey.stream().map(key -> Message.getMessage(serverLocale, key)).collect(Collectors.joining("\n"));
        ReportEntry entry = new ReportEntry(String.format("%s\n%s", subject, details), details, ReportCategory.ERROR, ReportPriority.CRITICAL);
        ReportEvent event = new ReportEvent(entry);
        StarfaceEventService starfaceEventService = StarfaceComponentProvider.getInstance().fetch(StarfaceEventService.class);
        starfaceEventService.publishAsync(event, log);
    }

    @Override
    public String addEntry(AddressbookContact contact, int accountId) throws AddressBookInterface.AddressBookException {
        if (ldapPoolSource == null) {
            throw new AddressBookException("Can't add entry because ldapPoolSource is null");
        }
        List<Attribute> attributeList = new ArrayList<>();
        Map<String, DataEntry> contactProperties = contact.getContactProperties();
        attributeList.add(new Attribute("objectclass", "contact"));
        // Both name fields must be present as keys. If either is absent, nothing is written and
        // the error resource key is thrown.
        if (contactProperties != null && contactProperties.containsKey("givenName") && contactProperties.containsKey("sn")) {
            // Only the composed name is escaped before it becomes the RDN. For example, givenName
            // Max and sn Muster with folder OU=Contacts,DC=corp give CN=Max
            // Muster,OU=Contacts,DC=corp.
            String cn = contactProperties.get("givenName").getValue() + " " + contactProperties.get("sn").getValue();
            cn = escapeDN(cn);

            final String newDN = "CN=" + cn + "," + contact.getFolder();
            attributeList.add(new Attribute("cn", cn));

            NumberPostgreSqlGateway npsg = componentProvider.fetch(NumberPostgreSqlGateway.class);
            for (DataEntry entry : contactProperties.values()) {
                String value = entry.getValue();
                // Each property, including givenName and sn, is written under its own key after
                // possible phone normalization. Blank values are left out instead of being sent as
                // empty attributes.
                value = getNormalizedPhoneNumber(accountId, npsg, entry, value);
                if (StringUtils.isNotBlank(value)) {
                    attributeList.add(new Attribute(entry.getKey(), value));
                }
            }
            Entry newEntry = new Entry(newDN, attributeList);
            try (LDAPConnection connection = ldapPoolSource.getConnection()) {
                connection.add(newEntry);
                log.debug("\nAdded object: {} successfully.", newEntry.getDN());
            } catch (LDAPException e) {
                log.atError().withThrowable(e).log("addEntry(..): {} for new Entry: \n{}\n based on AddressbookContact: \n{}", e.getMessage(), newEntry, contact);
                // Only the LDAP error message is passed on to the caller. Full details go to the
                // log.
                throw new AddressBookException(e.getMessage());
            }
            return encodeLdapId(newDN);
        }
        log.warn("addEntry(..): Could not save contact - mandatory fields (sn, givenName) were not filled");
        throw new AddressBookException("de.galvimex.starface.addressbook.error.mandatoryFieldEmpty");

    }

    /**
     * Normalizes only phone-number fields and only while automatic normalization is on. A number
     * that the gateway knows as an internal or federation number keeps its original, uncleaned
     * value. Any other phone number is cleaned, then made fully qualified for the account.
     */
    private String getNormalizedPhoneNumber(int accountId, NumberPostgreSqlGateway npsg, DataEntry entry, String value) {
        if (isAutomaticNormalizationActive() && isPhoneNumberKey(entry.getKey())) {
            String cleanedValue = ExternalNumberUtils.cleanUpPhoneNumber(value);
            // If the number was found as an internal or federation number, don't continue to normalize. Otherwise, normalize it.
            if (!npsg.isInternalPhoneNumber(cleanedValue) && !npsg.isInternalPhoneNumberFromFederation(cleanedValue)) {
                Callhandling callhandling1 = componentProvider.fetch(Callhandling.class);
                value = cleanedValue;
                value = ExternalNumberUtils.convertPhoneNumberToFullyQualifiedPhoneNumberForAddressBookEntry(value, accountId, callhandling1);
            }
        }
        return value;
    }

    @Nullable
    @Override
    public AddressbookContact getEntry(String dn, int accountId) {
        if (ldapPoolSource == null) {
            log.error("Can't get entry {} because ldapPoolSource is null.", dn);
            return null;
        }
        dn = decodeLdapId(dn);
        log.debug("Retrieving LDAP-Object dn");
        AddressbookContact contact = new AddressbookContact();
        contact.setNumberTypes(AutocompleteAjaxHandler.applyNumberTypes(this));
        Map<String, DataEntry> contactProperties = new HashMap<>();
        contact.setContactProperties(contactProperties);
        // Requests only the attributes configured in the full settings set, so unmapped directory
        // attributes never reach the contact.
        Map<String, String> ldapSet = addressBookSettings.getFullSet();
        int attributeSize = ldapSet.size();
        String[] attrs = new String[attributeSize];
        int k = 0;
        for (String ldapField : ldapSet.keySet()) {
            attrs[k] = ldapField;
            k++;
        }
        try (LDAPConnection connection = ldapPoolSource.getConnection()) {
            SearchResultEntry entry = connection.getEntry(dn, attrs);
            if (entry == null) {
                return null;
            }
            // The "id" property holds the plain DN, while the contact id is its encoded form used
            // by the other operations.
            contactProperties.put("id", new DataEntry("id", entry.getDN(), AddressbookelementHb.AddressbookelementType.ID));
            contact.setId(encodeLdapId(entry.getDN()));
            for (String key : ldapSet.keySet()) {
                // Attributes missing on the entry still get a property with an empty value, so
                // each configured key is always present. For multi-valued attributes getValue
                // returns just one value.
                String value = "";
                if (entry.getAttribute(key) != null) {
                    value = entry.getAttribute(key).getValue();
                }
                contactProperties.put(key, new DataEntry(key, value));
            }
        } catch (LDAPException e) {
            log.atError().withThrowable(e).log("getEntry(..): {} for dn: {}", e.getMessage(), dn);
            return null;
        }
        applyElementTypes(contactProperties);
        return contact;
    }

    @Override
    public void deleteEntry(String id, int accountId) throws AddressBookInterface.AddressBookException {
        if (ldapPoolSource == null) {
            throw new AddressBookException("Can't delete entry because ldapPoolSource is null");
        }
        id = decodeLdapId(id);
        try (LDAPConnection connection = ldapPoolSource.getConnection()) {
            connection.delete(id);
            log.debug("\nEntry: {} was deleted.", id);
        } catch (LDAPException e) {
            log.atError().withThrowable(e).log("deleteEntry(..): {} id was: {}", e.getMessage(), id);
            throw new AddressBookException(e.getMessage());
        }
    }

    /**
     * Builds a wildcard term from the national significant number, split into area code and
     * subscriber part by libphonenumber.
     */
    static String createLdapSearchTermForPhoneNumber(Phonenumber.PhoneNumber number, boolean useWideSearch) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        String areaCode = "";
        int areaCodeLength = util.getLengthOfNationalDestinationCode(number);
        String nationalNumber = util.getNationalSignificantNumber(number);
        String subscriberNumber;
        if (areaCodeLength > 0) {
            areaCode = StringUtils.substring(nationalNumber, 0, areaCodeLength);
            subscriberNumber = StringUtils.substring(nationalNumber, areaCodeLength);
        } else {
            subscriberNumber = nationalNumber;
        }

        StringBuilder sb = new StringBuilder("*");

        /*
         * With an area code the term starts with "*<areaCode>*" and, for a wide search,
         * every subscriber digit after the first is preceded by a wildcard.
         * Without an area code the first three subscriber digits stay together and
         * each following digit is preceded by a wildcard.
         */
        int areaCodePlaceboIndex = 0; // will be used to conditionally append asterisk in subscriber number loop.

        if (!areaCode.isEmpty()) {
            sb.append(areaCode).append("*");
        } else {
            // Without an area code the first three subscriber digits stay joined. For example,
            // 1234567 gives *123*4*5*6*7 in wide mode and *1234567 in narrow mode.
            areaCodePlaceboIndex = 2;
        }

        // With area code 30 and subscriber 1234567, wide mode gives *30*1*2*3*4*5*6*7, so
        // separators stored between digits still match. Narrow mode gives *30*1234567.
        if (useWideSearch) {
            for (int i = 0; i < subscriberNumber.length(); i++) {
                if (i > areaCodePlaceboIndex) {
                    sb.append('*');
                }
                sb.append(subscriberNumber.charAt(i));
            }
        } else {
            sb.append(subscriberNumber);
        }
        return sb.toString();
    }

    @Nullable
    @Override
    public ResolveObjectContainer resolvePhoneNumber(String phoneNumber, int accountId) {
        // Inputs that are blank or shorter than five characters are never resolved.
        if (StringUtils.isBlank(phoneNumber) || phoneNumber.length() < 5) {
            return null;
        }
        String defaultRegion = getDefaultRegionForPhoneNumberUtil();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber parsedInputNumber;
        try {
            parsedInputNumber = phoneNumberUtil.parse(phoneNumber, defaultRegion);
        } catch (Exception e) {
            log.atWarn().withThrowable(e).log("Unable to parse phone number: {}", e.getLocalizedMessage());
            return null;
        }

        // The lookup is non-fuzzy, searches only the phone-number attributes and fetches one page
        // of 10 from the start. This limits how many candidates selectBestMatchedContact compares.
        SearchBean searchBean = new SearchBean();
        searchBean.setFuzzy(false);
        searchBean.setFilterSet(new HashSet<>(addressBookSettings.getPhoneNumberfilterSet()));
        searchBean.setListSet(addressBookSettings.getListSet());
        // Adds the phone fields to the set from getListSet, so the returned contacts carry the
        // numbers to compare.
        searchBean.getListSet().addAll(addressBookSettings.getPhoneNumberfilterSet());
        searchBean.setPageSize(10);
        searchBean.setStartIndex(0);
        searchBean.setSearchBase(addressBookSettings.getBaseFolder());
        searchBean.setAccountId(accountId);

        List<AddressbookContact> resolveList = null;
        try {
            // Goes through search, so the number is parsed again and turned into a wildcard term
            // before the directory is queried.
            SearchResultWithEstimate result = search(searchBean, phoneNumber, false);
            if (result != null) {
                resolveList = result.getContacts();
            } else {
                log.warn("Ldap - Resolve failed");
            }
            if (resolveList == null) {
                return null;
            }
        } catch (Exception e) {
            log.warn("Ldap - Resolve failed - error: {}", e.getMessage());
            return null;
        }
        // Uses the filter set as the fields to compare, so only phone attributes are tested.
        // Anything short of an exact match gives null.
        AddressbookContact matchedContact = selectBestMatchedContact(resolveList, searchBean.getFilterSet(), parsedInputNumber, defaultRegion);
        if (matchedContact == null) {
            return null;
        }
        ResolveObject resolve = getBasicContactFields(matchedContact, addressBookSettings.getFieldMapping());

        ResolveObjectContainer resolveContainer = new ResolveObjectContainer();
        resolveContainer.addResolveObject(resolve);

        return resolveContainer;
    }

    /**
     * A numeric prefix is taken as a country calling code and mapped to its region, for example 49
     * to DE. Any other prefix is returned as is.
     */
    String getDefaultRegionForPhoneNumberUtil() {
        String prefix = AddressBookUtils.getCurrentNationalPrefix();
        if (StringUtils.isNumeric(prefix)) {
            return PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(prefix));
        } else {
            return prefix;
        }
    }

    @Override
    public SearchResultWithEstimate search(SearchBean searchBean, String inputString, boolean categorizedProperties) {
        Phonenumber.PhoneNumber parsedInputNumber = null;
        if (ValidateUtils.isCallNumber(inputString) || ValidateUtils.isCallCode(inputString)) {
            String defaultRegion = getDefaultRegionForPhoneNumberUtil();
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            try {
                parsedInputNumber = phoneNumberUtil.parse(inputString, defaultRegion);
            } catch (Exception e) {
                log.info("Unable to parse phone number: {}", inputString);
            }
        }
        if (parsedInputNumber != null) {
            String searchTerm = createPhoneNumberSearchTerm(parsedInputNumber);
            log.info("Assuming '{}' is the following phone number: {}", inputString, searchTerm);
            // The phone filter creator is used only with the wildcard term.
            return searchImpl(searchBean, searchTerm, categorizedProperties, AttributeFilters::createAttributeFilterForPhoneNumber);
        } else {
            return searchImpl(searchBean, inputString, categorizedProperties);
        }
    }

    String createPhoneNumberSearchTerm(Phonenumber.PhoneNumber parsedInputNumber) {
        return createLdapSearchTermForPhoneNumber(parsedInputNumber, isPhoneNumberSearchWide());
    }

    boolean isPhoneNumberSearchWide() {
        // Reads the setting through the global provider instance and defaults to wide search when
        // no value is set.
        return StarfaceComponentProvider.getInstance().fetch(ConfigComponent.class).getSetupValueAsBoolean("ldap_search_wide", true);
    }

    /**
     * Search the directory with the given search string and returns the
     * addressbook contacts with categorized properties.
     */
    SearchResultWithEstimate searchImpl(SearchBean searchBean, String searchTerm, boolean categorizedProperties) {
        return searchImpl(searchBean, searchTerm, categorizedProperties, AttributeFilters::createAttributeFilter);
    }

    /**
     * Search the directory with the given search string and return the
     * addressbook contacts with categorized properties.
     *
     * @param searchBean                The search bean
     * @param searchTerm                The search term
     * @param categorizedProperties     True if the properties should be categorized
     * @param attributeFilterCreator    The attribute filter creator
     * @return The search result
     */
    SearchResultWithEstimate searchImpl(SearchBean searchBean, String searchTerm, boolean categorizedProperties, AttributeFilterCreator attributeFilterCreator) {
        // Escaping happens here, after any phone term was built, so parentheses and backslashes
        // are escaped but the inserted asterisks survive.
        log.trace("Entering LDAPInterface.search: categorizedProperties: {}\nsearchTerm: {}\nsearchBean: {}", categorizedProperties, searchTerm, searchBean);
        searchTerm = escapeSearchTerm(searchTerm);
        Set<String> listSet;
        // When the bean gives no attribute list, the phone-number fields are added to the set from
        // the settings so that phone values are always fetched.
        if (searchBean.getListSet() == null) {
            listSet = addressBookSettings.getListSet();
            listSet.addAll(addressBookSettings.getPhoneNumberfilterSet());
        } else {
            listSet = searchBean.getListSet();
        }
        Set<String> filterSet;
        if (searchBean.getFilterSet() == null) {
            // Defaults to a copy of the configured filter fields plus the phone-number fields, so
            // every searchable attribute is matched.
            filterSet = new HashSet<>(addressBookSettings.getFilterSet());
            filterSet.addAll(addressBookSettings.getPhoneNumberfilterSet());
        } else {
            filterSet = searchBean.getFilterSet();
        }
        String searchFilter = buildSearchFilter(searchBean, searchTerm, filterSet, attributeFilterCreator);
        SearchResultWithEstimate result = performLDAPSearch(listSet, searchFilter, searchBean);
        if (categorizedProperties) {
            // Element types are only attached on request, because callers that just compare values
            // do not need them.
            for (AddressbookContact contact : result.getContacts()) {
                applyElementTypes(contact.getContactProperties());
            }
        }
        // Lambda suppliers keep the trace strings from being built when tracing is off.
        log.trace("Leaving LDAPInterface.search: searchCount: {}", result::getEstimatedCount);
        log.trace("Leaving LDAPInterface.search: resultList: {}", () -> resultListToCustomTraceString(result.getContacts()));
        return result;
    }

    /**
     * Only properties the contact actually has are typed. Configured elements without a matching
     * property are skipped.
     */
    private void applyElementTypes(Map<String, DataEntry> contactProperties) {
        for (AddressbookelementHb element : addressBookSettings.getFullElementList()) {
            DataEntry entry = contactProperties.get(element.getField());
            if (entry != null) {
                entry.setElementType(element.getType());
            }
        }
    }

    /**
     * Returns a search filter for the given search string.
     */
    String buildSearchFilter(SearchBean searchBean, String searchTerm, Set<String> filterSet) {
        return buildSearchFilter(searchBean, searchTerm, filterSet, AttributeFilters::createAttributeFilter);
    }

    /**
     * Returns a search filter for the given search string.
     *
     * @param searchBean The search bean
     * @param searchTerm The search term
     * @param filterSet          fields which should be filtered
     * @param attributeFilterCreator attribute filter creator
     * @return The search filter
     */
    String buildSearchFilter(SearchBean searchBean, String searchTerm, Set<String> filterSet, AttributeFilterCreator attributeFilterCreator) {
        /*
         * The following procedure is used to create a search filter for the given search string:
         * <ol>
         *     <li>We replace all whitespace with a single space.</li>
         *     <li>If the search string contains a space, we split it into two parts and add a filter for each part.</li>
         * </ol>
         * The attribute filters of {@link #attributeFilterList(String, Set, boolean, AttributeFilterCreator)} are
         * OR-combined; for a split search string, givenName/sn AND filters are added for both part orders.
         * Unless the meta directory integration is active, the result is AND-combined with an objectClass filter.
         */

        searchTerm = StringUtils.trimToEmpty(searchTerm.replaceAll("\\s+", " "));
        /*
         * search will be split with matching firstname/lastname combination
         * search could look like "max mustermann", "mustermann max" or even "max muster"
         */
        boolean splitSearchTerm = searchTerm.contains(" ");
        // The fuzzy flag is passed to every attribute filter, including the name pair filters.
        boolean fuzzy = searchBean.isFuzzy();
        String firstPart = null;
        String lastPart = null;

        if (splitSearchTerm) {
            // The limit of 2 keeps everything after the first space together. For example, "max
            // von muster" gives firstPart max and lastPart von muster.
            String[] splitTerm = searchTerm.split("\\s+", 2);
            if (splitTerm.length >= 2) {
                firstPart = StringUtils.trimToEmpty(splitTerm[0]);
                lastPart = StringUtils.trimToNull(splitTerm[1]);
                if (lastPart == null) {
                    // whitespace followed by lastname is blank
                    searchTerm = StringUtils.trimToEmpty(searchTerm);
                    splitSearchTerm = false;
                }
            } else {
                // something went wrong here ... just ignore it
                splitSearchTerm = false;
            }
        }

        // Built from the whole term, spaces included, so a contact whose single field holds "max
        // muster" still matches.
        List<Filter> attributeFilters = attributeFilterList(searchTerm, filterSet, fuzzy, attributeFilterCreator);

        // For "max muster" this adds (&(givenName~max)(sn~muster)) and the reversed pair, each
        // shaped by the filter creator.
        if (splitSearchTerm) {
            attributeFilters.add(Filter.createANDFilter(attributeFilterCreator.apply("givenName", firstPart, fuzzy), attributeFilterCreator.apply("sn", lastPart, fuzzy)));
            // reverse firstname/lastname
            attributeFilters.add(Filter.createANDFilter(attributeFilterCreator.apply("givenName", lastPart, fuzzy), attributeFilterCreator.apply("sn", firstPart, fuzzy)));
        }

        List<Filter> finalFilters = new ArrayList<>();

        Filter objectClassFilter = Filter.createORFilter(
                Filter.createEqualityFilter("objectClass", "person"),
                Filter.createEqualityFilter("objectClass", "inetOrgPerson")
        );

        // With the meta directory integration active, the objectClass restriction is left out and
        // only the attribute filters apply.
        if (!integrationRegistry.isIntegrationActive(MetaDirectoryIntegration.class)) {
            finalFilters.add(objectClassFilter);
        }

        // If every filter field was skipped there is no OR part. The AND then holds only the
        // objectClass filter, or nothing at all when the meta directory integration is active.
        if (!attributeFilters.isEmpty()) {
            finalFilters.add(Filter.createORFilter(attributeFilters));
        }

        return Filter.createANDFilter(finalFilters).toString();
    }

    /**
     * Builds one filter per configured field with the whole term. Entries equal to "---" are
     * skipped.
     */
    private static List<Filter> attributeFilterList(String searchTerm, Set<String> filterSet, boolean fuzzy, AttributeFilterCreator attributeFilterCreator) {
        List<Filter> filterList = new ArrayList<>();
        for (String field : filterSet) {
            if (!StringUtils.equals(field, "---")) {
                filterList.add(attributeFilterCreator.apply(field, searchTerm, fuzzy));
            }
        }
        return filterList;
    }

    /**
     * Empty when the interface is not initialized or the configuration has no base DN.
     */
    public Optional<String> getBaseDN() {
        if (ldapPoolSource == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(ldapPoolSource.getConfig().getBaseDN());
    }

    /**
     * Perform a LDAP search with the given parameter and returns the search
     * result.
     */
    protected SearchResultWithEstimate performLDAPSearch(final Collection<String> ldapSet, final String searchFilter, final SearchBean searchBean) {
        // Falls back to sorting by sn when the bean names no order column.
        final String sortKey = Objects.requireNonNullElse(searchBean.getOrderColumn(), DEFAULT_SORT_ATTRIBUTE);

        // guard no configured source
        if (ldapPoolSource == null) {
            log.error("ldapPoolSource is null, returning empty result.");
            return new SearchResultWithEstimate();
        }

        // A blank search base in the bean falls back to the configured base DN.
        String searchBase = StringUtils.defaultIfBlank(searchBean.getSearchBase(), ldapPoolSource.getConfig().getBaseDN());
        boolean editable = false;
        boolean deletable = false;

        // Edit and delete rights come from the folder setting stored under the exact search base
        // string. Bases without a setting give read-only contacts.
        AddressbooksettingHb setting = addressBookSettings.getAddressBookFolderMap().get(searchBase);
        if (setting != null) {
            deletable = setting.isDeletepermission();
            editable = setting.getWritepermission();
        }
        log.debug("starting search with filter: {} sorting: {}", searchFilter, sortKey);
        int attributeSize = ldapSet.size();
        String[] attrs = new String[attributeSize];
        int k = 0;
        for (String ldapField : ldapSet) {
            attrs[k] = ldapField;
            k++;
        }
        SearchResultWithEstimate searchResultWithEstimate = new SearchResultWithEstimate();
        try {
            log.debug("LDAPInterface.search ... searching ({}) with filter {} for attrs {}", () -> DEFAULT_SEARCH_SCOPE, () -> searchFilter, () -> Arrays.toString(attrs));

            SearchRequest searchRequest = new SearchRequest(searchBase, DEFAULT_SEARCH_SCOPE, searchFilter, attrs);
            // The search strategy may write paging data into searchResultWithEstimate. The
            // collector then turns the raw entries into contacts, and the estimator updates the
            // count last, once contacts are set.
            SearchResult searchResult = ldapSearch.search(ldapPoolSource, searchRequest, searchBean, sortKey, searchResultWithEstimate);
            List<AddressbookContact> ret = ldapEntryCollector.collect(ldapSet, searchBean, editable, deletable, searchResult);
            searchResultWithEstimate.setContacts(ret);
            ldapResultEstimator.updateEstimate(ldapPoolSource, searchBase, searchFilter, searchBean, searchResultWithEstimate);
        } catch (LDAPException e) {
            // Known result codes get a targeted log message. Every LDAP or other error still
            // returns the result object as far as it was filled, never an exception.
            if (ResultCode.TIME_LIMIT_EXCEEDED.equals(e.getResultCode()) || ResultCode.TIMEOUT.equals(e.getResultCode())) {
                log.error("LDAP Connection or query timed out. Please check your LDAP-Configuration!");
            } else if (ResultCode.INVALID_CREDENTIALS.equals(e.getResultCode())) {
                log.error("Invalid LDAP Credentials. Please check your LDAP-Configuration!");
            } else if (ResultCode.INVALID_DN_SYNTAX.equals(e.getResultCode())) {
                log.error("Invalid DN Syntax. Please check your LDAP-Configuration!");
            } else if (ResultCode.ADMIN_LIMIT_EXCEEDED.equals(e.getResultCode())) {
                log.warn("Your LDAP-Server does not allow more entries in the search-result.");
            } else if (ResultCode.NO_SUCH_OBJECT.equals(e.getResultCode())) {
                log.error("Configured search base {} does not exist", searchBase);
            } else {
                log.atWarn().withThrowable(e).log("search(..) with base '{}' and filter '{}': Entry ignored because of an error. Fetched 0 contacts so far", searchBase, searchFilter);
            }
        } catch (Exception e) {
            log.atError().withThrowable(e).log(e.getMessage());
        }

        return searchResultWithEstimate;
    }

    @Override
    public void updateEntry(AddressbookContact contact, Map<String, DataEntry> changedValues, String oldFolder, int accountId) throws AddressBookInterface.AddressBookException {
        if (ldapPoolSource == null) {
            throw new AddressBookException("Can't add entry because ldapPoolSource is null");
        }
        List<Modification> modifications = new ArrayList<>();
        NumberPostgreSqlGateway npsg = componentProvider.fetch(NumberPostgreSqlGateway.class);
        for (DataEntry entry : changedValues.values()) {
            // A blank value becomes a REPLACE with no values, which in LDAP removes the attribute.
            // Non-blank values are normalized like in addEntry.
            if (StringUtils.isNotBlank(entry.getValue())) {
                String value = getNormalizedPhoneNumber(accountId, npsg, entry, entry.getValue());
                modifications.add(new Modification(ModificationType.REPLACE, entry.getKey(), value));
            } else {
                modifications.add(new Modification(ModificationType.REPLACE, entry.getKey()));
            }
        }
        Modification[] mods = new Modification[modifications.size()];
        mods = modifications.toArray(mods);
        try (LDAPConnection connection = ldapPoolSource.getConnection()) {
            connection.modify(decodeLdapId(contact.getId()), mods);
        } catch (LDAPException e) {
            log.atError().withThrowable(e).log("updateEntry(..): {} AddressbookContact was {} changed fields were {}", e.getMessage(), contact, changedValues);
            throw new AddressBookException(e.getMessage());
        }
    }

    @Override
    public AddressBookSettings getAddressbookSettings() {
        return addressBookSettings;
    }

    @Override
    public String getInternalIdByPublicId(String id) {
        // Ids are already public, encoded DNs, so they are returned unchanged.
        return id;
    }

    @Override
    public Map<String, String> mapInternalIdToPublicId(Set<AddressbookContact> addressbookContacts) {
        // Maps each id to itself. Contacts with the same id share one entry.
        Map<String, String> contacts = new HashMap<>();
        for (AddressbookContact contact : addressbookContacts) {
            contacts.put(contact.getId(), contact.getId());
        }
        return contacts;
    }

    @Override
    public void close() {
        // Releases the pool but keeps the reference, so later calls still see a non-null pool.
        if (ldapPoolSource != null) {
            ldapPoolSource.close();
        }
    }

    /**
     * Takes effect only if called before the first initInterface, or with the value to use on the
     * next one. Passing null makes the next initInterface read the setup value.
     */
    public void setUseSecureConnection(Boolean useSecureConnection) {
        this.useSecureConnection = useSecureConnection;
    }

    /**
     * Same rules as setUseSecureConnection, with the setup value ldap_validate_tls as the source.
     */
    public void setVerifyCertificates(Boolean verifyCertificates) {
        this.verifyCertificates = verifyCertificates;
    }
}
