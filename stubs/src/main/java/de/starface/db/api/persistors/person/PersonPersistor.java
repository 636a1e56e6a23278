// Stand-in for the PBX core: reads the persons of the address book with their data and ACL rows from the PBX database.
package de.starface.db.api.persistors.person;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import callhandling.dataservicelayer.postgresql.PbxDatabase;

import de.starface.ch.utils.ExternalNumberUtils;
import de.starface.db.jooq.generated.tables.pojos.Person;
import de.starface.db.jooq.generated.tables.pojos.Personacl;
import de.starface.db.jooq.generated.tables.pojos.Persondata;

/**
 * A person with ACL rows is private and visible only to the accounts named in them. The search
 * looks at the names and all data values of a person; search bases and field names are not
 * applied. A failed query throws IllegalStateException.
 */
public class PersonPersistor {

    public Optional<Person> getByAccountId(int accountId) {
        return query(Person.class, "SELECT * FROM person WHERE accountid = ? ORDER BY id", accountId).stream().findFirst();
    }

    public List<Personacl> getPersonacls(Integer personId) {
        return query(Personacl.class, "SELECT * FROM personacl WHERE personid = ? ORDER BY id", personId);
    }

    public List<Persondata> getPersondata(Person person) {
        return query(Persondata.class, "SELECT * FROM persondata WHERE personid = ? ORDER BY id", person.getId());
    }

    /**
     * Numbers are compared in one form, e.g. "0301234567", "0049 30 1234567" and "+49301234567"
     * as "+49301234567" in a system of the country 49.
     *
     * @return the persons visible to the account that hold the number as a data value
     */
    public Collection<Person> resolvePhoneNumber(String phoneNumber, List<String> fields, int accountId) {
        String number = standardForm(phoneNumber);
        return visibleTo(accountId)
                .filter(person -> getPersondata(person).stream().anyMatch(data -> !number.isEmpty() && number.equals(standardForm(data.getValue()))))
                .toList();
    }

    public int countSearchResults(Set<String> searchBases, Set<String> fields, String searchTerm, boolean fuzzy, int accountId) {
        return (int) matching(searchTerm, fuzzy, accountId).count();
    }

    /**
     * Fuzzy matches the term anywhere in a value, else at its start; case is ignored. The page is
     * ordered by family and first name.
     */
    public List<PersonSearchResult> search(Set<String> searchBases, Set<String> fields, String searchTerm, boolean fuzzy,
            String orderColumn, boolean reverse, long startIndex, int pageSize, int accountId) {
        Comparator<Person> order = Comparator.comparing(Person::getFamilyname, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
                .thenComparing(Person::getFirstname, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
        return matching(searchTerm, fuzzy, accountId)
                .sorted(reverse ? order.reversed() : order)
                .skip(startIndex)
                .limit(pageSize)
                .map(person -> new PersonSearchResult(person, getPersondata(person), getPersonacls(person.getId()), null))
                .toList();
    }

    private Stream<Person> visibleTo(int accountId) {
        return query(Person.class, "SELECT * FROM person ORDER BY id").stream().filter(person -> {
            List<Personacl> acls = getPersonacls(person.getId());
            return acls.isEmpty() || acls.stream().anyMatch(acl -> Objects.equals(acl.getAcaccountid(), accountId));
        });
    }

    private Stream<Person> matching(String searchTerm, boolean fuzzy, int accountId) {
        String term = searchTerm == null ? "" : searchTerm.toLowerCase(Locale.ROOT);
        return visibleTo(accountId).filter(person -> Stream.concat(Stream.of(person.getFamilyname(), person.getFirstname()),
                        getPersondata(person).stream().map(Persondata::getValue))
                .filter(Objects::nonNull)
                .map(value -> value.toLowerCase(Locale.ROOT))
                .anyMatch(value -> fuzzy ? value.contains(term) : value.startsWith(term)));
    }

    private static String standardForm(String number) {
        return ExternalNumberUtils.getInstance().convertPhoneNumberToStandard(number).toPlusPrefixedString();
    }

    private static <T> List<T> query(Class<T> type, String sql, Object... params) {
        try {
            return PbxDatabase.fetchInto(type, sql, params);
        } catch (SQLException e) {
            throw new IllegalStateException("Reading the address book failed", e);
        }
    }
}
