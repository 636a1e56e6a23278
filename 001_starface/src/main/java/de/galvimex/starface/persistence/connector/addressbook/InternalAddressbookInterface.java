/*
 * Maps contacts of the internal address book between the form model (AddressbookContact holding
 * DataEntry maps) and Hibernate Person entities, whose fields are Persondata rows tied to
 * Datadefault definitions. Each read opens a short Hibernate session and rolls its transaction
 * back, while writes go through savePerson, which merges and commits. initInterface must run
 * first, because it loads the Datadefault caches that adding, updating, searching, resolving and
 * key lookup depend on. Search and number resolution go through PersonPersistor; search results
 * are rebuilt into Person objects with PersonBuilder and then turned into contacts by
 * convertPerson. convertPerson also sets permissions and, for the system-users folder, adds phone
 * numbers and the avatar from the user data.
 */
package de.galvimex.starface.persistence.connector.addressbook;

import callhandling.dataservicelayer.postgresql.gateway.NumberPostgreSqlGateway;

import de.starface.callhandling.Callhandling;
import de.starface.ch.utils.ExternalNumberUtils;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.db.api.persistors.avatar.AvatarPersistor;
import de.starface.db.api.persistors.person.PersonPersistor;
import de.starface.db.api.persistors.person.PersonSearchResult;
import de.starface.domainobjects.Avatar;
import de.galvimex.starface.ajax.AutocompleteAjaxHandler;
import de.galvimex.starface.frontend.addressbook.form.AddressbookContact;
import de.galvimex.starface.frontend.addressbook.form.DataEntry;
import de.galvimex.starface.frontend.addressbook.form.SearchResultWithEstimate;
import de.galvimex.starface.manager.beans.SearchBean;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;
import de.galvimex.starface.persistence.databean.core.ExtendedUserData;
import de.galvimex.starface.persistence.databean.core.Permission;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBean;
import de.galvimex.starface.persistence.hibernate.HibernateConnector;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookelementHb;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbooksettingHb;
import de.galvimex.starface.persistence.hibernate.addressbook.ConnectorHb;
import de.galvimex.starface.persistence.hibernate.addressbook.Datadefault;
import de.galvimex.starface.persistence.hibernate.addressbook.FolderType;
import de.galvimex.starface.persistence.hibernate.addressbook.Person;
import de.galvimex.starface.persistence.hibernate.addressbook.Personacl;
import de.galvimex.starface.persistence.hibernate.addressbook.Persondata;
import de.galvimex.starface.tags.KeyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

/**
 * Internal addressbook
 */
public class InternalAddressbookInterface extends AddressbookConfiguration implements AddressBookInterface {

    /**
     * Internal addressbook supports moving contacts between folders
     */
    @Override
    public boolean canMoveContacts() {
        return true;
    }

    /**
     * Property addons here are the short dial entries, which addEntry stores per grouping and
     * convertPerson returns keyed by grouping.
     */
    @Override
    public boolean canHandlePropertyAddons() {
        return true;
    }

    private static final Logger log = LogManager.getLogger(InternalAddressbookInterface.class);

    /**
     * cached data defaults for persondata
     */
    private Map<String, Datadefault> dataDefaults;

    /**
     * Cache für die Datendefinitionen, damit man später leicht objekte darüber finden kann
     */
    private List<Datadefault> dataDefaultList;

    /**
     * The constructor leaves both data-default caches null; initInterface fills them, and
     * addOrUpdatePersondata, fillResolveObject and getKey read them without a null check.
     */
    public InternalAddressbookInterface(StarfaceComponentProvider componentProvider) {
        super(componentProvider);
    }

    /**
     * Returns the new person id as a string, or an empty string when the contact has no non-blank
     * first name, family name or company, or when savePerson returns null. The new person starts
     * with account id 0 and folder 0, and setFolderSettings may later change the folder or add a
     * private ACL.
     */
    @Override
    public String addEntry(AddressbookContact contact, int accountId) {
    	if(!hasContactMinimumData(contact)) {
    		return "";
    	}
        Person person = new Person();
        person.setAccountid(0);

        person.setFolder(0);

        // Both helpers copy the name onto the person and remove the key from the map they are
        // given, so when that map is the contact's own property map the loop below no longer sees
        // the names as data rows.
        setFirstNameIfChanged(contact.getContactProperties(), person);
        setFamilyNameIfChanged(contact.getContactProperties(), person);

        Set<Persondata> personDatas = new HashSet<>();
        person.setPersondatas(personDatas);

        for (DataEntry entry : contact.getContactProperties().values()) {
            // A grouping that is empty, null or not all digits becomes 0, so "2" gives 2 and "a1"
            // gives 0. isNumeric rejects signs, so "-1" also gives 0, and a digit string beyond
            // int range makes parseInt throw.
            int grouping = 0;
            if (StringUtils.isNumeric(entry.getGrouping())) {
                grouping = Integer.parseInt(entry.getGrouping());
            }

            String normalizedPhoneNumber = normalizePhoneNumber(accountId, entry);
            // Keys with no matching Datadefault definition are dropped silently inside
            // addOrUpdatePersondata.
            addOrUpdatePersondata(person, entry.getKey(), grouping, normalizedPhoneNumber);
        }

        // Short dial addons are stored only when their grouping is numeric and the contact reports
        // a phone entry for that grouping. Their values are not passed through phone
        // normalization.
        for (DataEntry entry : contact.getPropertyAddons().values()) {
            if (StringUtils.isNumeric(entry.getGrouping())) {
                int grouping = Integer.parseInt(entry.getGrouping());
                if (contact.hasAddonPhoneEntry(grouping)) {
                    addOrUpdatePersondata(person, entry.getKey(), grouping, entry.getValue());
                }
            }
        }

        setFolderSettings(contact.getFolder(), accountId, person);

        // merge returns the persistent copy, so the generated id is read from createdPerson and
        // not from the local person.
        Person createdPerson = savePerson(person);
        if (createdPerson != null) {
            return createdPerson.getId().toString();
        } else {
            return "";
        }
    }

    /**
     * Finds the definition by its key name and ignores unknown keys. Any existing row with the
     * same grouping and definition id is removed first, so on this path two "phone" entries in
     * grouping 1 leave only the value added last.
     */
    private void addOrUpdatePersondata(Person person, String key, Integer grouping, String value) {
        Datadefault dataDefault = dataDefaults.get(key);
        if (dataDefault != null) {
            removeMatchingPersondata(person, grouping, dataDefault);
            addPersondata(person, grouping, dataDefault, value);
        }
    }

    /**
     * Sets both the definition id and the definition entity, so convertPerson can read the name
     * without a lookup in the cached list.
     */
    private void addPersondata(Person person, Integer grouping, Datadefault dataDefault, String value) {
        Persondata p = new Persondata();
        p.setPerson(person);
        p.setDatadefaultid(dataDefault.getId());
        p.setDatadefault(dataDefault);
        p.setGrouping(grouping);
        p.setValue(value);
        person.getPersondatas().add(p);
    }

    private void removeMatchingPersondata(Person person, Integer grouping, Datadefault dataDefault) {
        // Objects.equals lets a null grouping match a null grouping instead of throwing.
        person.getPersondatas().removeIf(p -> Objects.equals(p.getGrouping(), grouping) && Objects.equals(p.getDatadefaultid(), dataDefault.getId()));
    }

    /**
     * Returns the entry value unchanged unless automatic normalization is active and the key is a
     * phone number key. In that case the value is cleaned, and only a number that is neither
     * internal nor an internal federation number is replaced by its fully qualified form for the
     * account; internal numbers keep the original, uncleaned value.
     */
    private String normalizePhoneNumber(int accountId, DataEntry entry) {
        NumberPostgreSqlGateway numberPostgreSqlGateway = componentProvider.fetch(NumberPostgreSqlGateway.class);
        String value = entry.getValue();
        if (isAutomaticNormalizationActive() && isPhoneNumberKey(entry.getKey())) {
            String cleanedValue = ExternalNumberUtils.cleanUpPhoneNumber(value);
            if (!numberPostgreSqlGateway.isInternalPhoneNumber(cleanedValue) && !numberPostgreSqlGateway.isInternalPhoneNumberFromFederation(cleanedValue)) {
                Callhandling callhandling = componentProvider.fetch(Callhandling.class);
                value = ExternalNumberUtils.convertPhoneNumberToFullyQualifiedPhoneNumberForAddressBookEntry(cleanedValue, accountId, callhandling);
            }
        }
        return value;
    }

    /**
     * An empty container name changes nothing, and a system-users person is forced to folder 0. A
     * private container name adds an ACL owned by accountId and keeps the folder as it is. A
     * numeric name such as "7" sets folder 7, and any other name changes nothing.
     */
    static void setFolderSettings(String containerName, int accountId, Person person) {
        if (StringUtils.isEmpty(containerName)) {
            return;
        }

        if (person.getFolderType() == FolderType.SystemUsers) {
            person.setFolder(0);
            return;
        }

        if (FolderType.getFolderForName(containerName) == FolderType.Private) {
            // A newly built Person may have no ACL set yet, so one is created before the owner
            // entry is added.
            if (person.getPersonacls() == null) {
                person.setPersonacls(new HashSet<>());
            }
            Personacl acl = new Personacl();
            acl.setAcaccountid(accountId);
            acl.setPerson(person);
            person.getPersonacls().add(acl);
        } else if (StringUtils.isNumeric(containerName)) {
            Integer folder = Integer.parseInt(containerName);
            person.setFolder(folder);
        }
    }

    @Override
    public void deleteEntry(String id, int accountId) {
        Person person = getEntry(id);

        if (person != null && FolderType.SystemUsers != person.getFolderType()) {
            log.debug("deleteEntry()");
            try (Session session = componentProvider.fetch(HibernateConnector.class).openSession()) {
                Transaction transaction = session.beginTransaction();
                session.remove(person);
                transaction.commit();
            }
        }
    }

    @Override
    public AddressBookSettings getAddressbookSettings() {
        return addressBookSettings;
    }

    @Override
    public AddressbookContact getEntry(String id, int accountId) {
        Person person = getEntry(id);
        if (person != null) {
            return convertPerson(person, true, accountId);
        } else {
            return null;
        }
    }

    /**
     * Copies each configured element type onto the property whose key equals the element's field
     * name. Properties with no matching element keep the type they were created with.
     */
    private void applyElementTypes(AddressbookContact contact) {
        for (AddressbookelementHb element : addressBookSettings.getFullElementList()) {
            DataEntry entry = contact.getContactProperties().get(element.getField());
            if (entry != null) {
                entry.setElementType(element.getType());
            }
        }
    }

    /**
     * When the contact's folder has no settings entry, the contact's deleteable and editable flags
     * are left untouched. Otherwise an admin (account id above 0 with ADMINISTRATION permission)
     * may edit and delete, and other users get the folder's write and delete permissions. The
     * admin check runs only when a settings entry exists.
     */
    private void applyContactPermission(AddressbookContact contact, FolderType folderType, int executingAccountId) {
        // Permissions come from the settings of the folder the contact belongs to
        AddressbooksettingHb setting = addressBookSettings.getAddressBookFolderMap().get(contact.getFolder());
        if (setting != null) {
            boolean deleteable = false;
            boolean userIsAdmin =
                    executingAccountId > 0 && componentProvider.fetch(PersonAndAccountHandler.class).checkPermission(executingAccountId, Permission.ADMINISTRATION);

            if (FolderType.SystemUsers != folderType) {
                // System Users may never be deleted
                deleteable = setting.isDeletepermission() || userIsAdmin;
            }

            contact.setDeleteable(deleteable);
            contact.setEditable(setting.getWritepermission() || userIsAdmin);
        }
    }

    /**
     * Convert person to addressbook contact
     * @param person object to convert
     * @param categorizedProperties status if properties should be sorted by its category
     * @param myAccountId account id of the executing user, used for the permissions
     * @return addressbook contact
     */
    private AddressbookContact convertPerson(Person person, boolean categorizedProperties, int myAccountId) {

        if (person == null) {
            throw new NullPointerException("'person' argument is null");
        }

        AddressbookContact contact = new AddressbookContact();
        Map<String, DataEntry> contactProperties = new HashMap<>();
        Map<String, DataEntry> propertyAddons = new HashMap<>();
        // Number types are worked out from this interface for every contact, before any properties
        // are filled in.
        contact.setNumberTypes(AutocompleteAjaxHandler.applyNumberTypes(this));
        contact.setContactProperties(contactProperties);
        contact.setPropertyAddons(propertyAddons);
        // id, familyname and firstname are always present as properties, even when the names are
        // null.
        contactProperties.put("id", new DataEntry("id", person.getId().toString(), AddressbookelementHb.AddressbookelementType.ID));
        contact.setId(person.getId().toString());
        contactProperties.put("familyname", new DataEntry("familyname", person.getFamilyname()));

        contactProperties.put("firstname", new DataEntry("firstname", person.getFirstname()));

        Set<Persondata> personDatas = person.getPersondatas();
        if (personDatas != null) {
            for (Persondata persondata : personDatas) {
                // A row loaded without its definition gets one from the cached list by id. An id
                // that is not in the list falls back to a new Datadefault, so the key below may be
                // null and the row is then skipped.
                if (persondata.getDatadefault() == null) {
                    persondata.setDatadefault(dataDefaultList.stream()
                            .filter(datadefault -> Objects.equals(datadefault.getId(), persondata.getDatadefaultid()))
                            .distinct()
                            .findFirst()
                            .orElse(new Datadefault()));
                }
                String value = persondata.getValue();
                String key = persondata.getDatadefault().getName();
                String grouping = persondata.getGrouping().toString();
                if (value == null) {
                    value = "";
                }

                // Short dial rows go to the property addons keyed by their grouping, so grouping 3
                // gives key "3". Every other row is keyed by its definition name, so two rows with
                // the same name in different groupings keep only the one iterated last.
                if (Objects.equals(key, "short dial")) {
                    propertyAddons.put(grouping, new DataEntry(key, value, grouping));
                } else if (key != null) {
                    contactProperties.put(key, new DataEntry(key, value, grouping));
                }
            }
        }

        contact.setFolder(person.getFolderName());
        // For a private folder the owner comes from the ACLs; with several ACLs the last one
        // iterated wins.
        if (person.getFolderType() == FolderType.Private) {
            Set<Personacl> personAcls = person.getPersonacls();
            for (Personacl personAcl : personAcls) {
                contact.setFolderOwner(personAcl.getAcaccountid());
            }
        }

        // System users get their internal and external numbers from the user data of
        // person.getAccountid(), plus an "avatar" property when an avatar exists.
        if (person.getFolderType() == FolderType.SystemUsers) {
            ExtendedUserData eud = componentProvider.fetch(PersonAndAccountHandler.class).getExtendedUserDataById(person.getAccountid());
            contact = extendAndGetContact(eud, contact);
            contact.getContactProperties().putAll(getAvatarByPersonId(person.getId()));
        }

        // Permissions are applied after the folder has been set, because the settings lookup is
        // keyed by the contact's folder.
        applyContactPermission(contact, person.getFolderType(), myAccountId);

        if (categorizedProperties) {
            applyElementTypes(contact);
        }

        return contact;
    }

    /**
     * Builds the name-to-definition map from the loaded list. If two definitions share a name, the
     * later one in list order wins.
     */
    private void initDataDefaults() {
        dataDefaultList = getDataDefaultList();

        dataDefaults = new HashMap<>();
        for (Datadefault datadefault : dataDefaultList) {
            dataDefaults.put(datadefault.getName(), datadefault);
        }
    }

    /**
     * Loads only the definitions with block 1 and account type id 1. The transaction is rolled
     * back because nothing is written, and the returned entities are detached once the session
     * closes.
     */
    private List<Datadefault> getDataDefaultList() {
        HibernateConnector hibernateConnector = componentProvider.fetch(HibernateConnector.class);
        try (Session session = hibernateConnector.openSession()) {
            Transaction transaction = session.beginTransaction();
            Query<Datadefault> q = session.createQuery("FROM Datadefault datadefault where datadefault.block = 1 and datadefault.accounttypeid=1", Datadefault.class);
            List<Datadefault> resultList = q.list();
            transaction.rollback();
            return resultList;
        }
    }

    /**
     * Loads one person in its own session and rolls the transaction back. The returned Person is
     * detached, so changes made to it reach the database only through savePerson.
     */
    Person getEntry(String id) {
        if (!StringUtils.isNumeric(id) || Integer.parseInt(id) <= 0) {
            // Non-numeric, empty, zero and negative ids return null, so callers such as
            // deleteEntry, updateEntry and setUUID treat them as unknown contacts. A numeric string
            // beyond int range makes parseInt throw.
            return null; // unknown contacts
        }

        try (Session session = componentProvider.fetch(HibernateConnector.class).openSession()) {
            Transaction transaction = session.beginTransaction();
            Query<Person> q = session.createQuery("FROM Person person where person.id = :id", Person.class);
            q.setParameter("id", id);
            q.setMaxResults(1);
            List<Person> persons = q.list();
            Person result = null;
            try {
                // A failure while reading the result is logged and the method returns null,
                // exactly as it does for a missing person.
                if (!persons.isEmpty() && persons.get(0) != null) {
                    result = persons.get(0);
                }
            } catch (Exception e) {
                log.error(e, e);
            }

            transaction.rollback();
            return result;
        }
    }

    @Override
    public void initInterface(ConnectorHb connector) {
        // The inherited configuration is initialized from the connector before the data-default
        // caches are loaded, and both must happen before any contact operation.
        super.initialize(connector);
        initDataDefaults();
    }

    @Override
    public ResolveObjectContainer resolvePhoneNumber(String phoneNumber, int accountId) {
        // Numbers that are blank or shorter than 5 characters return null rather than an empty
        // container, so "1234" gives null and "12345" is looked up.
        if (!StringUtils.isBlank(phoneNumber) && phoneNumber.length() >= 5) {
            return resolvePhonenumber(phoneNumber, accountId);
        }
        return null;
    }

    /**
     * Each person that PersonPersistor matches against the configured phone number filters for the
     * account becomes one ResolveObject in the container.
     */
    private ResolveObjectContainer resolvePhonenumber(String phoneNumber, int accountId) {
        List<String> phoneNumberfilterSet = addressBookSettings.getPhoneNumberfilterSet();
        PersonPersistor personPersistor = componentProvider.fetch(PersonPersistor.class);
        Collection<de.starface.db.jooq.generated.tables.pojos.Person> resolvedPersons = personPersistor.resolvePhoneNumber(phoneNumber, phoneNumberfilterSet, accountId);
        ResolveObjectContainer container = new ResolveObjectContainer();
        for (de.starface.db.jooq.generated.tables.pojos.Person person : resolvedPersons) {
            container.addResolveObject(fillResolveObject(personPersistor, person));
        }
        return container;
    }

    /**
     * The private account id comes from the last ACL iterated. The company is the first data row
     * whose definition id matches the "company" definition, and that definition must be in the
     * cache because its id is read without a null check.
     */
    private ResolveObject fillResolveObject(PersonPersistor personPersistor, de.starface.db.jooq.generated.tables.pojos.Person person) {
        ResolveObject resolveObject = new ResolveObject();
        resolveObject.setFirstname(person.getFirstname());
        resolveObject.setName(person.getFamilyname());
        resolveObject.setId(String.valueOf(person.getId()));

        List<de.starface.db.jooq.generated.tables.pojos.Personacl> personacls = personPersistor.getPersonacls(person.getId());
        if (personacls != null && !personacls.isEmpty()) {
            for (de.starface.db.jooq.generated.tables.pojos.Personacl personacl : personacls) {
                resolveObject.setPrivateAccountId(personacl.getAcaccountid());
            }
        }

        List<de.starface.db.jooq.generated.tables.pojos.Persondata> persondata = personPersistor.getPersondata(person);
        Datadefault companyDatadefault = dataDefaults.get("company");
        for (de.starface.db.jooq.generated.tables.pojos.Persondata p : persondata) {
            if (Objects.equals(p.getDatadefaultid(), companyDatadefault.getId())) {
                resolveObject.setCompany(p.getValue());
                break;
            }
        }

        return resolveObject;
    }

    @Override
    public SearchResultWithEstimate search(SearchBean searchBean, String searchTerm, boolean categorizedProperties) {
        SearchResultWithEstimate result = new SearchResultWithEstimate();
        PersonPersistor personPersistor = componentProvider.fetch(PersonPersistor.class);
        Set<String> filterSet = determineFilterSet(searchBean);
        Set<String> searchBases = determineSearchBases(searchBean);

        int resultCount = personPersistor.countSearchResults(searchBases, filterSet, searchTerm, searchBean.isFuzzy(), searchBean.getAccountId());

        List<AddressbookContact> contacts = new ArrayList<>();
        if (resultCount > 0) {
            List<PersonSearchResult> searchResults = personPersistor.search(searchBases, filterSet, searchTerm, searchBean.isFuzzy(), searchBean.getOrderColumn(), searchBean.isReverse(), searchBean.getStartIndex(), searchBean.getPageSize(), searchBean.getAccountId());

            for (PersonSearchResult p : searchResults) {
                // PersonBuilder rebuilds the entity from the persistor's rows using the cached
                // definitions, so convertPerson can resolve the data row names.
                Person person = new PersonBuilder(dataDefaultList)
                        .person(p.person())
                        .personData(p.persondata())
                        .personacls(p.personacls())
                        .accountTypeId(p.accountTypeId())
                        .build();
                AddressbookContact contact = convertPerson(person, categorizedProperties, searchBean.getAccountId());
                contacts.add(contact);
            }
        }
        result.setContacts(contacts);
        result.setEstimatedCount(resultCount);

        return result;
    }

    /**
     * A null or empty filter set from the request is replaced by a copy of every configured
     * filter; otherwise the caller's own set is returned as it is.
     */
    private Set<String> determineFilterSet(SearchBean searchBean) {
        Set<String> filterSet = searchBean.getFilterSet();
        if (filterSet == null || filterSet.isEmpty()) {
            // take all filters configured
            filterSet = new HashSet<>(addressBookSettings.getFilterSet());
        }
        return filterSet;
    }

    /**
     * Joins the single search base with the search base list. When neither is given, the result is
     * an empty set.
     */
    private Set<String> determineSearchBases(SearchBean searchBean) {
        Set<String> searchBases = new HashSet<>();
        if (searchBean.getSearchBase() != null && !searchBean.getSearchBase().isEmpty()) {
            searchBases.add(searchBean.getSearchBase());
        }

        if (searchBean.getSearchBaseList() != null) {
            searchBases.addAll(searchBean.getSearchBaseList());
        }
        return searchBases;
    }

    @Override
    public void updateEntry(AddressbookContact contact, Map<String, DataEntry> changedValues, String oldFolder, int accountId) {
        Person person = getEntry(contact.getId());

        // An unknown or invalid id creates a new contact, because getEntry returns null for both.
        if (person == null) {
            // Was not found, so create it
            addEntry(contact, accountId);
            return;
        }

        // The names are applied first and removed from changedValues, so updatePersonWithEntries
        // does not treat them as data rows.
        setFirstNameIfChanged(changedValues, person);
        setFamilyNameIfChanged(changedValues, person);

        updatePersonWithEntries(changedValues, accountId, person);

        // Moving a non-private contact into the private folder adds a new private copy through
        // addEntry and returns before savePerson. The stored original stays as it was, including
        // the changes applied above to the loaded person.
        if (person.getFolderType() != FolderType.Private && contact.getFolderType() == FolderType.Private) {
            log.info("Copying contact {} from {} to private folder for account {}", contact.getId(), oldFolder, accountId);
            addEntry(contact, accountId);
            return;
        }

        // The ACLs are cleared and the folder settings reapplied only when an old folder is given;
        // moving from a private folder to "7", for example, drops the owner ACL and sets folder 7.
        if (StringUtils.isNotEmpty(oldFolder)) {
            person.getPersonacls().clear();
            setFolderSettings(contact.getFolder(), accountId, person);
        }

        savePerson(person);
    }

    /**
     * Applies a family name found in the map and removes the key, so later loops over the same map
     * skip it.
     */
    private static void setFamilyNameIfChanged(Map<String, DataEntry> changedValues, Person person) {
        if (changedValues.containsKey("familyname")) {
            person.setFamilyname(changedValues.get("familyname").getValue());
            changedValues.remove("familyname");
        }
    }

    /**
     * Applies a first name found in the map and removes the key, so later loops over the same map
     * skip it.
     */
    private static void setFirstNameIfChanged(Map<String, DataEntry> changedValues, Person person) {
        if (changedValues.containsKey("firstname")) {
            person.setFirstname(changedValues.get("firstname").getValue());
            changedValues.remove("firstname");
        }
    }

    /**
     * Works in two passes and uses up changedValues. getKey returns a key only for short dial rows
     * (their grouping, such as "2") and "" for every other row, so in practice the first pass
     * updates existing short dial rows in place. The remaining changed values then pass through
     * addOrUpdatePersondata, which replaces any row with the same definition and grouping.
     */
    void updatePersonWithEntries(Map<String, DataEntry> changedValues, int accountId, Person person) {
        if (null == person.getPersondatas()) {
            person.setPersondatas(new HashSet<>());
        }

        // Collecting the rows into a new set re-inserts each one after its value and grouping
        // change, so set lookups reflect the new fields if Persondata hashes on them.
        Set<Persondata> updatedPersondatas = new HashSet<>();
        for (Persondata personData : person.getPersondatas()) {
            String key = getKey(personData);
            if (changedValues.containsKey(key)) {
                DataEntry entry = changedValues.get(key);
                personData.setValue(normalizePhoneNumber(accountId, entry));
                if (StringUtils.isNumeric(entry.getGrouping())) {
                    personData.setGrouping(Integer.parseInt(entry.getGrouping()));
                } else {
                    personData.setGrouping(0);
                }
                changedValues.remove(key);
            }
            updatedPersondatas.add(personData);
        }
        person.setPersondatas(updatedPersondatas);

        // Anything still left in changedValues here had no matching existing row in the first
        // pass.
        for (DataEntry entry : changedValues.values()) {
            int grouping = 0;

            if (StringUtils.isNumeric(entry.getGrouping())) {
                grouping = Integer.parseInt(entry.getGrouping());
            }

            String normalizedPhoneNumber = normalizePhoneNumber(accountId, entry);
            addOrUpdatePersondata(person, entry.getKey(), grouping, normalizedPhoneNumber);
        }
    }

    private String getKey(Persondata personData) {
        // When no short dial definition is cached, shortDialTypeId is null and equals never
        // matches, so every row gets the key "".
        Integer shortDialTypeId = Optional.ofNullable(dataDefaults.get("short dial"))
                .map(Datadefault::getId)
                .orElse(null);
        String key = "";
        if (personData.getDatadefaultid().equals(shortDialTypeId)) {
            Integer intKey = personData.getGrouping();
            if (intKey > 0) {
                key = String.valueOf(intKey);
            } else {
                // key that never matches a changed value
                key = "%invalid%";
            }

        }
        return key;
    }

    /**
     * merge copies the state of the given, possibly detached or new, person into a persistent
     * instance and commits. Callers must use the returned instance, for example to read a
     * generated id.
     */
    Person savePerson(Person person) {
        log.debug("savePerson()");
        try (Session session = componentProvider.fetch(HibernateConnector.class).openSession()) {
            Transaction transaction = session.beginTransaction();
            Person result = session.merge(person);
            transaction.commit();

            return result;
        }
    }

    /**
     * This Method extends the given Contact with infos from the user data and adds phonenumbers to the Contactproperties
     * @param extendedUserData contains the complete Userdata
     * @param contact the contact to edit
     * @return contact with new filled fields coming from the extendedUserData
     */
    public AddressbookContact extendAndGetContact(ExtendedUserData extendedUserData, AddressbookContact contact) {
        // The internal primary number is required, because getIntPhoneNumber is dereferenced
        // without a null check. A missing external primary only leaves out the externalPhone
        // entry.
        String primaryInternalNumber = extendedUserData.getIntPhoneNumber().getPhoneNumber();
        DataEntry primaryInternal = new DataEntry("internalPhone", primaryInternalNumber);

        String primaryExternalNumber = extendedUserData.getExtPhoneNumber() == null ? null : extendedUserData.getExtPhoneNumber().getPhoneNumberWithNationalPrefix();

        // Numbers are appended in this order: internalPhone, the other internal numbers,
        // externalPhone, then the other external numbers. The list is then set back on the
        // contact.
        ArrayList<KeyValue> phoneNumbers = contact.getPhoneNumbers();
        contact.getContactProperties().put("internalPhone", primaryInternal);
        phoneNumbers.add(new KeyValue("internalPhone", primaryInternal.getValue()));

        // Extra internal numbers leave out the primary one. With internal numbers 10, 11 and 12
        // and primary 10, the result is internalPhone=10, internalPhone_0=11 and
        // internalPhone_1=12.
        extendPhoneNumberPropertieOfContact(extendedUserData, contact, primaryInternalNumber, phoneNumbers, true);
        if (primaryExternalNumber != null && !primaryExternalNumber.isEmpty()) {
            DataEntry external = new DataEntry("externalPhone", primaryExternalNumber);
            contact.getContactProperties().put("externalPhone", external);
            phoneNumbers.add(new KeyValue("externalPhone", external.getValue()));
        }

        contact.setUserAccountId(extendedUserData.getAccountId());
        // External numbers are compared with the primary in national-prefix form. When there is no
        // external primary, every non-null external number is added.
        extendPhoneNumberPropertieOfContact(extendedUserData, contact, primaryExternalNumber, phoneNumbers, false);

        contact.setPhoneNumbers(phoneNumbers);
        return contact;
    }

    /**
     * Adds every non-null number that differs from the primary under the prefix and a running
     * index. The index grows only when a number is added, so the keys have no gaps.
     */
    private void extendPhoneNumberPropertieOfContact(ExtendedUserData extendedUserData, AddressbookContact contact, String primaryNumber, ArrayList<KeyValue> phoneNumbers, boolean internal) {
        int keyIndex = 0;
        List<PhoneNumberBean> numbers;
        if (internal) {
            numbers = extendedUserData.getInternalNumbers();
        } else {
            numbers = extendedUserData.getExternalNumbers();
        }
        if (numbers != null && !numbers.isEmpty()) {
            String keyPrefix;
            if (internal) {
                keyPrefix = "internalPhone_";
            } else {
                keyPrefix = "externalPhone_";
            }
            String number;
            for (PhoneNumberBean numberBean : numbers) {
                if (numberBean != null) {
                    if (internal) {
                        number = numberBean.getPhoneNumber();
                    } else {
                        number = numberBean.getPhoneNumberWithNationalPrefix();
                    }
                    if (!StringUtils.equals(number, primaryNumber)) {
                        String key = keyPrefix + keyIndex++;
                        DataEntry dataEntry = new DataEntry(key, number);
                        contact.getContactProperties().put(key, dataEntry);
                        phoneNumbers.add(new KeyValue(key, dataEntry.getValue()));
                    }
                }
            }
        }
    }

    /**
     * Get avatar of a person
     * @param personId id of the person
     * @return map with avatar entry
     */
    private Map<String, DataEntry> getAvatarByPersonId(int personId) {
        // Returns either an empty map or a single "avatar" entry holding the avatar's sh1 value,
        // so putAll in convertPerson adds nothing when there is no avatar.
        Map<String, DataEntry> avatarProperties = new HashMap<>();
        Optional<Avatar> avatar = componentProvider.fetch(AvatarPersistor.class).getAvatarByPersonId(personId);
        avatar.ifPresent(a -> avatarProperties.put("avatar", new DataEntry("avatar", a.sh1())));
        return avatarProperties;
    }

	/**
	 * Returns true when at least one of first name, family name or company is non-blank. A company
	 * of "X" alone is enough, while a first name of "  " alone is not. The AtomicBoolean is used
	 * because the lambda cannot assign a local variable.
	 */
	private boolean hasContactMinimumData(AddressbookContact contact) {
		String[] minimum = { "firstname", "familyname", "company" };
		AtomicBoolean toll = new AtomicBoolean(false);
		Arrays.stream(minimum).forEach(s -> { 
			if(contact.getContactProperties().containsKey(s) && StringUtils.isNotBlank(contact.getContactProperties().get(s).getValue())) {
				toll.set(true);
			}
		});
		return toll.get();
	}
	
	@Override
	public String getInternalIdByPublicId(String id) {
		HibernateConnector hibernateConnector = componentProvider.fetch(HibernateConnector.class);
        try (Session session = hibernateConnector.openSession()) {
            Transaction transaction = session.beginTransaction();
            Query<Person> q = session.createQuery("select p FROM Person p where p.uuid = :id", Person.class);
            q.setParameter("id", id);
            q.setMaxResults(1);
            List<Person> persons = q.list();
            String result = null;
            try {
                if (!persons.isEmpty() && persons.get(0) != null) {
                    result = persons.get(0).getId().toString();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }finally{
                transaction.rollback();
            }
            return  result;
        }
	}

	@Override
	public Map<String, String> mapInternalIdToPublicId(Set<AddressbookContact> addressbookContacts) {
		PersonAndAccountHandler personAndAccountHandler = StarfaceComponentProvider.getInstance().fetch(PersonAndAccountHandler.class);
		return personAndAccountHandler.getPersonUuidsForPersonIds(addressbookContacts.stream().map(addressbookContact -> {
		    if (addressbookContact == null) {
		        return null;
		    }
		    return addressbookContact.getId();
		}).collect(Collectors.toSet()));
	}

	/**
	 * Returns false when the uuid already belongs to a person or when newId does not name a known
	 * person. Otherwise it stores the uuid on that person and saves it.
	 */
	public boolean setUUID(String newId, UUID uuid) {
		String existingUUID = getInternalIdByPublicId(uuid.toString());
		if (existingUUID != null) {
			return false;
		}
		Person person = getEntry(newId);
		if (person == null) {
			return false;
		}
		person.setUuid(uuid.toString());
		savePerson(person);
		return true;
	}
}
