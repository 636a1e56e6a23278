// Stand-in for the PBX core: reads the persons of the address book with their data and ACL rows (in memory).
package de.starface.db.api.persistors.person;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import de.starface.db.jooq.generated.tables.pojos.Person;
import de.starface.db.jooq.generated.tables.pojos.Personacl;
import de.starface.db.jooq.generated.tables.pojos.Persondata;

/**
 * A person with ACL rows is private and visible only to the accounts named in them. The search
 * looks at the names and all data values of a person; search bases and field names are not
 * applied.
 */
public class PersonPersistor {

    private final Map<Integer, Person> persons = new ConcurrentHashMap<>();
    private final List<Persondata> persondata = new CopyOnWriteArrayList<>();
    private final List<Personacl> personacls = new CopyOnWriteArrayList<>();

    public Optional<Person> getByAccountId(int accountId) {
        return persons.values().stream().filter(person -> Objects.equals(person.getAccountid(), accountId)).findFirst();
    }

    public List<Personacl> getPersonacls(Integer personId) {
        return personacls.stream().filter(acl -> Objects.equals(acl.getPersonid(), personId)).toList();
    }

    public List<Persondata> getPersondata(Person person) {
        return persondata.stream().filter(data -> Objects.equals(data.getPersonid(), person.getId())).toList();
    }

    /**
     * @return the persons visible to the account that hold the number as a data value
     */
    public Collection<Person> resolvePhoneNumber(String phoneNumber, List<String> fields, int accountId) {
        return visibleTo(accountId)
                .filter(person -> getPersondata(person).stream().anyMatch(data -> Objects.equals(data.getValue(), phoneNumber)))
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
        return persons.values().stream().filter(person -> {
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
}
