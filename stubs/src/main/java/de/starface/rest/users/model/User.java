// Stand-in for the PBX core: a bean of the users and phones of the PBX's REST API, as JSON.
package de.starface.rest.users.model;

public class User {

    private Integer id;
    private Integer personId;
    private String language;
    private String email;
    private String password;
    private String login;
    private String namespace;
    private String familyName;
    private String firstName;
    private Boolean missedCallReport;
    private String faxCallerId;
    private String faxHeader;
    private Boolean faxCoverPage;
    private Boolean faxEmailJournal;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getPersonId() {
        return personId;
    }

    public void setPersonId(Integer personId) {
        this.personId = personId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public Boolean getMissedCallReport() {
        return missedCallReport;
    }

    public void setMissedCallReport(Boolean missedCallReport) {
        this.missedCallReport = missedCallReport;
    }

    public String getFaxCallerId() {
        return faxCallerId;
    }

    public void setFaxCallerId(String faxCallerId) {
        this.faxCallerId = faxCallerId;
    }

    public String getFaxHeader() {
        return faxHeader;
    }

    public void setFaxHeader(String faxHeader) {
        this.faxHeader = faxHeader;
    }

    public Boolean getFaxCoverPage() {
        return faxCoverPage;
    }

    public void setFaxCoverPage(Boolean faxCoverPage) {
        this.faxCoverPage = faxCoverPage;
    }

    public Boolean getFaxEmailJournal() {
        return faxEmailJournal;
    }

    public void setFaxEmailJournal(Boolean faxEmailJournal) {
        this.faxEmailJournal = faxEmailJournal;
    }
}
