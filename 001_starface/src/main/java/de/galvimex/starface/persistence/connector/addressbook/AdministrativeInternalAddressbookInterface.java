/*
 * Handles the administrative side of the internal address book. It offers the available field
 * names from the database, a fixed folder list and a connection test, and needs initInterface
 * before the settings are used. The field names come from a Hibernate query on Datadefault rows,
 * extended by "firstname" and "familyname" and sorted. testConnection and close do no work because
 * no external connection exists.
 */
package de.galvimex.starface.persistence.connector.addressbook;

import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.persistence.hibernate.HibernateConnector;
import de.galvimex.starface.persistence.hibernate.addressbook.ConnectorHb;
import de.galvimex.starface.persistence.hibernate.addressbook.Datadefault;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

public class AdministrativeInternalAddressbookInterface extends AddressbookConfiguration implements AdministrativeAddressBookInterface {
    public AdministrativeInternalAddressbookInterface(StarfaceComponentProvider componentProvider) {
        super(componentProvider);
    }

    @Override
    public List<String> getAvailableFields() {
        // Each call opens a new database session.
        final List<Datadefault> datadefaultList = getDataDefaultList();
        final List<String> dataDefaults = datadefaultList.stream().map(Datadefault::getName).collect(Collectors.toCollection(LinkedList::new));
        // No deduplication is done, so a stored name equal to one of these appears twice. The sort
        // uses case-sensitive natural String order.
        dataDefaults.add("firstname");
        dataDefaults.add("familyname");
        Collections.sort(dataDefaults);
        return dataDefaults;
    }

    @Override
    public List<String> getFolders() {
        // A new list with 13 entries is built on each call: "all", "users", "private" and "1" to
        // "10".
        final List<String> folders = new LinkedList<>();
        folders.add("all");
        folders.add("users");
        folders.add("private");
        folders.add("1");
        folders.add("2");
        folders.add("3");
        folders.add("4");
        folders.add("5");
        folders.add("6");
        folders.add("7");
        folders.add("8");
        folders.add("9");
        folders.add("10");
        return folders;
    }

    @Override
    public void initInterface(@Nonnull ConnectorHb connector) {
        super.initialize(connector);
    }

    @Override
    public boolean testConnection() {
        // Returns true without checking anything.
        return true;
    }


    private List<Datadefault> getDataDefaultList() {
        final HibernateConnector hibernateConnector = componentProvider.fetch(HibernateConnector.class);
        // try-with-resources closes the session. If the query throws, commit is skipped and the
        // exception reaches the caller.
        try (Session session = hibernateConnector.openSession()) {
            Transaction transaction = session.beginTransaction();
            final Query<Datadefault> q = session.createQuery("FROM Datadefault datadefault where datadefault.block = 1 and datadefault.accounttypeid=1 and datadefault.id <> 10", Datadefault.class);
            final List<Datadefault> datadefaultList = q.list();
            transaction.commit();
            return datadefaultList;
        }
    }

    @Override
    public void close() {

    }
}
