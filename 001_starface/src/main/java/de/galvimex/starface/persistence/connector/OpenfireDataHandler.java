package de.galvimex.starface.persistence.connector;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.activedirectory.ActiveDirectoryComponent;
import de.starface.integration.openfire.AccountService;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

/**
 * Zugriff auf die Openfire Konfiguration in der Datenbank (Tabelle "ofproperty"). Die Daten der Chatbot Module werden
 * in einer eigenen Tabelle "modulechatbot" gespeichert.
 *
 */
public class OpenfireDataHandler extends DatabaseHandlerAbstract {
    
    /**
     * Pfad auf die KeyStore File (voller Pfad).
     */
    public final static File DEFAULT_KEYSTORE = new File("/opt/openfire/resources/security/keystore");
    
    
    /**
     * Property-Schluessel des Ports, auf welchem der Openfire Xmpp Server seine Dienste anbietet.
     */
    public static final String XMPP_PORT = "xmpp.socket.plain.port";
    /**
     * Property-Schluessel der Xmpp Domain des Xmpp Servers.
     */
    public static final String XMPP_DOMAIN = "xmpp.domain";
    /**
     * Max Ldl des XMPP Domain.
     */
    public final static int XMPP_MAX_DOMAIN_LENGTH = 63;

    /**
     * Default Xmpp Port des Xmpp Servers.
     */
    private final static int XMPP_PORT_DEFAULT = 5222;
    
    /**
     * Aktualisiert die Abbildung der zur Administration berechtigten Benutzer im PostgreSQL.
     * Bei Persistierung wird das in den Openfire-Properties liegende admin.authorizedJIDs aktualisiert.
     * @param informOpenFire Funktionsaufruf mit Informationsuebergabe an den Account-Service
     */
    public void writeAutorizedUsersProperty(boolean informOpenFire) {
        // The domain is read on its own connection, before the transaction starts. If no domain is
        // stored, this returns "", and every JID then ends in a bare '@'.
        String openfireDomain = getXmppDomain();
        StringBuilder userList = new StringBuilder();
        // With Active Directory active, admin JIDs are built from the samaccountname column
        // instead of login.
        boolean adIsActive = (StarfaceComponentProvider.getInstance().fetch(ActiveDirectoryComponent.class)).isActivated();
        String sql;
        String loginNameSql;

        if (adIsActive) {
            loginNameSql = "samaccountname";
        } else {
            loginNameSql = "login";
        }
        // Only the two fixed literals above can reach the concatenated column name. The permission
        // filter is fixed.
        sql = "SELECT \"" + loginNameSql + "\" FROM account a JOIN account2permission ON account2permission.accountid=a.id WHERE account2permission.permissionid=11";
        
        String xmppOwnerListStr = "";
        try (Connection con = getConnection()) {
            // Autocommit is off so that the read and the property write form one transaction that
            // is committed below.
            con.setAutoCommit(false); // we use a manually committed transaction here
            try (PreparedStatement stmt = con.prepareStatement(sql);
                ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String userName = rs.getString(1);
                    if (StringUtils.isNotBlank(userName)) {
                        if (userList.length() > 0) {
                            userList.append(',');
                        }
                        userList.append(userName).append('@').append(openfireDomain);
                    }
                }
                xmppOwnerListStr = userList.toString();
                // The write uses the same connection as the SELECT, so the list and the stored
                // property are committed together or rolled back together.
                setXmppSetupEntryImpl("admin.authorizedJIDs", xmppOwnerListStr, con);
                con.commit();
            } catch (Exception e) {
                rollback(con, e);
                // On failure the method returns after the rollback, so Openfire is not informed of
                // a list that was never stored.
                return;
            }
        } catch (SQLException e) {
            // A failure to get a connection is logged only. No rollback is needed because no
            // transaction was opened.
            log.error(e);
            return;
        }
        
        // AccountService is told only after the commit succeeds, because both failure paths above
        // return early. It receives the same string that was stored.
        if (informOpenFire)  {
            componentProvider.fetch(AccountService.class).adminsEdited(xmppOwnerListStr);
        }
    }
    
    /**
     * Setzt die uebergebene Xmpp Domain.
     *
     * @param value domain des openfire servers
     * @return true falls die neue domain erfolgreich persisitert wurde, sonst
     * false
     */
    public boolean setXmppDomain(String value) {
        return setXmppSetupEntry(XMPP_DOMAIN, value);
    }
    
    /**
     * Liefert die Xmpp Domain des Openfire Servers.
     *
     * @return Xmpp Domain des Openfire Servers, sonst leerer String.
     */
    public String getXmppDomain() {
        return getXmppSetupEntry(XMPP_DOMAIN);
    }
    
    /**
     * Liefert den Port auf welchem der Openfire Xmpp Server seine Dienste anbietet.
     * Der default wird zurueck geliefert wenn der wert in der Xmpp setup tabelle der Datenbank nicht vorhanden ist.
     */
    public int getXmppPort() {
        String xmppPortSetupEntryString = getXmppSetupEntry(XMPP_PORT);
        // Blank, signed or non-digit values fall back to the default port, 5222.
        if (StringUtils.isBlank(xmppPortSetupEntryString) || !StringUtils.isNumeric(xmppPortSetupEntryString)) {
            return XMPP_PORT_DEFAULT;
        }
        try {
            return Integer.parseInt(xmppPortSetupEntryString);
        } catch (final NumberFormatException nfe) {
            // A digit-only value too large for an int, such as "99999999999", still passes
            // isNumeric. It fails here and also falls back to 5222.
            return XMPP_PORT_DEFAULT;
        }
    }
    
    /**
     * Update on a key value in the openfire database. This is stored in the ofproperty table. The pendent to this method is the 'getXmppSetupEntry'
     * method. If the key does not exist yet, it is inserted.
     *
     * @param key identifier of openfire value that should be updated.
     * @param value new data of the field that has to be updated, represented by either 'key'.
     * @return True if all went good, false on exception.
     */
    public boolean setXmppSetupEntry(String key, String value) {
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            // Read-committed isolation keeps this transaction from seeing uncommitted writes of
            // other transactions.
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED); // we don't allow dirty reads in this transaction
            try {
                setXmppSetupEntryImpl(key, value, con);
                con.commit();
                return true;
            } catch (Exception e) {
                rollback(con, e);
            }
        } catch (SQLException e) {
            log.error(e);
        }
        return false;
    }
    
    /**
     * Updates a key value in the ofproperty table, inserting it if it does not exist yet.
     *
     * @param key identifier of openfire value that should be updated.
     * @param value new data of the field that has to be updated, represented by either 'key'.
     * @param con database connection that should be used.
     * @throws SQLException on exception with database connection.
     */
    private void setXmppSetupEntryImpl(String key, String value, Connection con) throws SQLException {
        final int rows;
        // This is an update-then-insert. It does not commit; the caller owns the transaction and
        // commits or rolls back.
        try (PreparedStatement stmt = con.prepareStatement("UPDATE ofproperty SET propvalue = ? WHERE name = ?")) {
            stmt.setString(1, value);
            stmt.setString(2, key);
            rows = stmt.executeUpdate();
        }
        // An insert happens only when no row has this name, so a key is added once and later calls
        // update it.
        if (rows == 0) {
            try (PreparedStatement insertStmt = con.prepareStatement("INSERT INTO ofproperty (propvalue,name) VALUES(?,?)")) {
                insertStmt.setString(1, value);
                insertStmt.setString(2, key);
                insertStmt.executeUpdate();
            }
        }
    }
    
    /**
     * Setzt den Xmpp Modul Chatbot Namen.
     *
     * @param instanceID instanceID des Moduls.
     * @param value value of the field that has to be updated, represented by either 'key'.
     * @return true falls der Modul Chatbot Name erfolgreich persisitert wurde, sonst false
     */
    public boolean setXmppModuleChatbotName(String instanceID, String value) {
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED); // we don't allow dirty reads in this transaction
            try {
                // Nothing is inserted if the module has no row. The transaction is still
                // committed, and false is returned.
                boolean ret = setXmppModuleChatbotNameImpl(instanceID, value, con);
                con.commit();
                return ret;
            } catch (Exception e) {
                rollback(con, e);
            }
        } catch (SQLException e) {
            log.error(e);
        }
        return false;
    }
    
    /**
     * Updates the name of a chatbot module in the modulechatbot table.
     *
     * @param instanceID ModulId des xmpp chatbots.
     * @param value new name of the chatbot.
     * @param con database connection that should be used.
     * @return True if an entry was updated, false if no entry for the module exists.
     * @throws SQLException on exception with database connection.
     */
    private boolean setXmppModuleChatbotNameImpl(String instanceID, String value, Connection con) throws SQLException {
        
        try (PreparedStatement stmt = con.prepareStatement("UPDATE modulechatbot SET name = ? WHERE module = ?")) {
            stmt.setString(1, value);
            stmt.setString(2, instanceID);
            int rows = stmt.executeUpdate();
            if (rows != 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Update of a chatbot module entry in the modulechatbot table. If no entry for the module exists, it is inserted.
     *
     * @param module value of the field that has to be updated
     * @param login value of the field that has to be updated
     * @param name value of the field that has to be updated
     * @param password value of the field that has to be updated
     * @param encryptedpassword value of the field that has to be updated
     * @return True if a new entry was inserted, false if an existing entry was updated or on exception.
     */
    public boolean setXmppModuleChatbot(String module, String login, String name, String password, String encryptedpassword) {
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED); // we don't allow dirty reads in this transaction
            try {
                // True means a row was inserted. False covers both an update of an existing row
                // and a failure, so callers cannot tell those two apart.
                boolean ret = setXmppModuleChatbotImpl(module, login, name, password, encryptedpassword, con);
                con.commit();
                return ret;
            } catch (Exception e) {
                rollback(con, e);
            }
        } catch (SQLException e) {
            log.error(e);
        }
        return false;
    }
    
    /**
     * Updates a chatbot module entry in the modulechatbot table, inserting it if it does not exist yet.
     *
     * @param module unter diesem Modulnamen steht die zugrunde liegende Modulinstanz.
     * @param login xmpp login des moduls.
     * @param name xmpp name des moduls.
     * @param password openfire passwort welches dem Modul mitgegeben wird.
     * @param encryptedpassword passwort verschluesselt.
     * @param con database connection that should be used.
     * @return True if a new entry was inserted, false if an existing entry was updated.
     * @throws SQLException on exception with database connection.
     */
    private boolean setXmppModuleChatbotImpl(String module, String login, String name, String password, String encryptedpassword, Connection con) throws SQLException {
        
        try (PreparedStatement stmt = con.prepareStatement("UPDATE modulechatbot SET login = ?,name = ?, password = ?, encryptedpassword = ? WHERE module = ?")) {
            stmt.setString(1, login);
            stmt.setString(2, name);
            stmt.setString(3, password);
            stmt.setString(4, encryptedpassword);
            stmt.setString(5, module);
            int rows = stmt.executeUpdate();
            // The insert runs only when no row matched the module, so each module gets at most one
            // row from this method.
            if (rows == 0) {
                try (PreparedStatement insertStmt = con.prepareStatement("INSERT INTO modulechatbot (module,login,name,password,encryptedpassword) VALUES(?,?,?,?,?)")) {
                    insertStmt.setString(1, module);
                    insertStmt.setString(2, login);
                    insertStmt.setString(3, name);
                    insertStmt.setString(4, password);
                    insertStmt.setString(5, encryptedpassword);
                    insertStmt.executeUpdate();
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Retrieves all the data relevant to the setup of the ofproperty table.
     *
     * The table ofproperty contains several permission relevant informations about xmpp-accounts etc..
     *
     * @param key the name of the field that contains the information one is searching for
     * @return the information of the 'key' field from the ofproperty table. Will return empty string when not found or on exception.
     */
    public String getXmppSetupEntry(String key) {
        try (Connection con = getConnection()) {
            // The private overload returns "" only when no row exists. A row whose propvalue is
            // SQL NULL yields null from getString.
            return getXmppSetupEntry(key, con);
        } catch (SQLException e) {
            log.error("getXmppSetupEntry", e);
            return "";
        }
    }
    
    /**
     * Reads a value from the ofproperty table.
     *
     * @param key the name of the field that contains the information one is searching for.
     * @param con database connection that should be used.
     * @return the information of the 'key' field from the ofproperty table. Will return empty string when not found.
     * @throws SQLException on exception with database connection.
     */
    private String getXmppSetupEntry(String key, Connection con) throws SQLException {
        
        try (PreparedStatement stmt = con.prepareStatement("SELECT propvalue FROM ofproperty WHERE name = ?")) {
            stmt.setString(1, key);
            // The result set is closed together with the statement by try-with-resources.
            ResultSet rs = stmt.executeQuery();
            if (!rs.next()) {
                return "";
            }
            return rs.getString("propvalue");
        }
    }
    
    /**
     * Retrieves all the data relevant to the setup of the modulechatbot table.
     *
     * The table modulechatbot contains several permission relevant informations about xmpp-accounts etc..
     *
     * @param moduleInstanceID
     * @param property (module/login/name)
     * @return the information of the 'moduleInstanceID' the property field. Will return empty string when not found, null on exception.
     */
    public String getXmppModuleChatbotProperty(String moduleInstanceID, String property) {
        try (Connection con = getConnection()) {
            return getXmppModuleChatbotEntry(moduleInstanceID, property, con);
        } catch (SQLException e) {
            log.error("getXmppModuleChatbot", e);
            // This returns null on a database error but "" when no row exists, unlike
            // getXmppSetupEntry, which returns "" in both cases.
            return null;
        }
    }
    
    /**
     * Reads a field of a chatbot module entry from the modulechatbot table.
     *
     * @param moduleInstanceID Module ID des Xmpp Chatbots.
     * @param property feld der Tabelle modulechatbot nach dem gesucht wird.
     * @param con database connection that should be used.
     * @return the information of the 'property' field from the modulechatbot table. Will return empty string when not found.
     * @throws SQLException on exception with database connection.
     */
    private String getXmppModuleChatbotEntry(String moduleInstanceID, String property, Connection con) throws SQLException {
        
        // Only module, login and name are selected. Any other property name makes getString throw,
        // and the public method then returns null.
        try (PreparedStatement stmt = con.prepareStatement("SELECT module, login, name FROM modulechatbot WHERE module = ?")) {
            stmt.setString(1, moduleInstanceID);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    return "";
                }
                // The property is used as a column label, so it must match one of the three
                // selected columns.
                return rs.getString(property);
            }
        }
    }
    
    /**
     * Ermittelt das verschluesselte Password des uebergebenen xmpp Chatbot Moduls.
     *
     * @param username Modul des Chatbots dessen Password ermittelt werden soll
     * @return Password des uebergebenen Moduls, falls exception oder nicht gefunden, dann string.empty.
     */
    public String getPasswordForXmppChatbotLogin(String username) {
        // The default is "". It is kept when no row matches or the query fails.
        String ret = "";
        try (Connection con = getConnection();
            PreparedStatement stmt = con.prepareStatement("SELECT encryptedpassword FROM modulechatbot WHERE module=?")) {
            stmt.setString(1, username);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    ret = rs.getString(1);
                }
            }
        } catch (SQLException e) {
            log.error("getPasswordForXmppLogin", e);
            // just return ret
        }
        return ret;
    }
    
    /**
     * Ermittelt das Password des uebergebenen xmpp login Accounts.
     *
     * @param username xmpp login Name dessen Password ermittelt werden soll
     * @return Password des uebergebenen user Accounts, falls exception oder nicht gefunden, dann string.empty.
     */
    public String getPasswordForXmppLogin(String username) {
        // The default is "". It is kept when no user matches or the query fails.
        String ret = "";
        try (Connection con = getConnection();
            PreparedStatement stmt = con.prepareStatement("SELECT password FROM ofuser WHERE username=?")) {
            stmt.setString(1, username);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                ret = rs.getString(1);
            }
        } catch (SQLException e) {
            log.error("getPasswordForXmppLogin", e);
            // just return ret
        }
        return ret;
    }
    
    /**
     * Ersetzt die alte durch die neue Xmpp Domain in der Ofmessagearchive Tabelle.
     *
     * @param oldDomain vorherige Xmpp-Domain.
     * @param newDomain neue Xmpp-Domain.
     */
    public void replaceXmppDomainInMessagearchive(String oldDomain, String newDomain) {
        oldDomain = "@" + oldDomain + "$"; //avoid replace on middle of domain
        newDomain = "@" + newDomain;    // append it to the username
        // The same pattern and replacement are applied to both columns. With no WHERE clause,
        // every archived row is evaluated.
        String sql = "UPDATE ofmessagearchive SET fromjid = REGEXP_REPLACE(fromjid, ?, ?), tojid = REGEXP_REPLACE(tojid, " + " ?, ?)";
        try (Connection con = getConnection();
            PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, oldDomain);
            ps.setString(2, newDomain);
            ps.setString(3, oldDomain);
            ps.setString(4, newDomain);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("could not update archived chat messages with new xmpp domain", e);
        }
    }
    
    /**
     * Ersetzt die alte durch die neue LoginId in der Ofmessagearchive Tabelle.
     * @param newLoginId New LoginId
     * @param oldLoginId old LoginId
     * @param domain xmpp domain name
     */
    public void updateLoginIdInMessagearchive(String newLoginId, String oldLoginId, String domain) {
        oldLoginId = "^" + oldLoginId + "@" + domain + "$"; //match the whole jid only
        newLoginId = newLoginId + "@" + domain;    // append it to the username
        // Both columns use the same pattern and replacement. Every row in the table is evaluated.
        String sql = "UPDATE ofmessagearchive SET fromjid = REGEXP_REPLACE(fromjid, ? , ? ), tojid = REGEXP_REPLACE(tojid, ? , ? )";
        try (Connection con = getConnection();
            PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, oldLoginId);
            ps.setString(2, newLoginId);
            ps.setString(3, oldLoginId);
            ps.setString(4, newLoginId);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("could not update archived chat messages with new newLoginId", e);
        }
    }
}
