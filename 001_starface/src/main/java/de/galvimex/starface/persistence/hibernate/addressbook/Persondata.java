/*
 * Serializable holder for one value attached to a person, carrying its own id, the person id, a
 * datadefault id, a frame id and a grouping number, plus optional object links to the matching
 * Person and Datadefault. All state is set through the constructors or setters with no checks, and
 * equals and hashCode are built from the same seven fields.
 */
package de.galvimex.starface.persistence.hibernate.addressbook;

import java.io.Serializable;
import java.util.Objects;

public class Persondata implements Serializable {

    private static final long serialVersionUID = 4406110471123157829L;
    private Integer id;
    private Integer personid;
    private Integer datadefaultid;
    /**
     * Starts as an empty string only for the no-argument constructor; the six-argument constructor
     * replaces it with the passed value, null included.
     */
    private String frameid = "";
    private Integer grouping;
    private String value;

    /**
     * Object links are kept apart from the id fields: setDatadefault does not touch datadefaultid
     * and setPerson does not touch personid, so callers must keep each pair in step themselves.
     */
    private Datadefault datadefault;

    private Person person;

    public Persondata()
    {
        // Nothing to do
    }

    public Persondata(Integer id, Integer personid, Integer datadefaultId, String frameId, Integer grouping, String value)
    {
        this.id = id;
        this.personid = personid;
        this.datadefaultid = datadefaultId;
        this.frameid = frameId;
        this.grouping = grouping;
        this.value = value;
    }

    public Person getPerson() {
        return this.person;
    }

    public void setPerson(Person person){
        this.person=person;
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getDatadefaultid() {
        return this.datadefaultid;
    }

    public void setDatadefaultid(Integer datadefaultid) {
        this.datadefaultid = datadefaultid;
    }

    public Datadefault getDatadefault() {
        return this.datadefault;
    }

    public void setDatadefault(Datadefault datadefault) {
        this.datadefault = datadefault;
    }

    public Integer getPersonid() {
        return this.personid;
    }

    public void setPersonid(Integer personid) {
        this.personid = personid;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFrameid() {
        return this.frameid;
    }

    public void setFrameid(String frameId) {
        this.frameid = frameId;
    }

    public Integer getGrouping() {
        return this.grouping;
    }

    public void setGrouping(Integer grouping) {
        this.grouping = grouping;
    }

    @Override
    public String toString() {
        return "Persondata [id=" + this.id + ", personid=" + this.personid + ", datadefaultid=" + this.datadefaultid + ", frameid=" + this.frameid + ", grouping="
            + this.grouping + ", value=" + this.value + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Persondata that = (Persondata) o;
        // Person is left out of the comparison while datadefault is included, so two entries that
        // differ only in their Person link count as equal.
        return Objects.equals(id, that.id) && Objects.equals(personid, that.personid) && Objects.equals(datadefaultid, that.datadefaultid)
            && Objects.equals(frameid, that.frameid) && Objects.equals(grouping, that.grouping) && Objects.equals(value, that.value)
            && Objects.equals(datadefault, that.datadefault);
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals; since all are mutable, changing one after the
        // object is put into a hash-based set or map leaves it filed under the old hash.
        return Objects.hash(id, personid, datadefaultid, frameid, grouping, value, datadefault);
    }
}
