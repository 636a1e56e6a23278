// Stand-in for the PBX core: a bean of the function keys of the PBX's REST API, as JSON.
package de.starface.rest.functionkeys.model;

import java.util.List;

public class FunctionKey {

    private String id;
    private String functionKeyType;
    private String name;
    private Integer accountId;
    private Integer position;
    private Integer blfAccountId;
    private String directCallTargetnumber;
    private List<Integer> redirectNumberIds;
    private String forwardType;
    private List<Integer> groupIds;
    private String poNumber;
    private Integer displayNumberId;
    private List<String> activateModuleIds;
    private String addressBookRequest;
    private String addressBookFolderName;
    private String dtmf;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFunctionKeyType() {
        return functionKeyType;
    }

    public void setFunctionKeyType(String functionKeyType) {
        this.functionKeyType = functionKeyType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getAccountId() {
        return accountId;
    }

    public void setAccountId(Integer accountId) {
        this.accountId = accountId;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Integer getBlfAccountId() {
        return blfAccountId;
    }

    public void setBlfAccountId(Integer blfAccountId) {
        this.blfAccountId = blfAccountId;
    }

    public String getDirectCallTargetnumber() {
        return directCallTargetnumber;
    }

    public void setDirectCallTargetnumber(String directCallTargetnumber) {
        this.directCallTargetnumber = directCallTargetnumber;
    }

    public List<Integer> getRedirectNumberIds() {
        return redirectNumberIds;
    }

    public void setRedirectNumberIds(List<Integer> redirectNumberIds) {
        this.redirectNumberIds = redirectNumberIds;
    }

    public String getForwardType() {
        return forwardType;
    }

    public void setForwardType(String forwardType) {
        this.forwardType = forwardType;
    }

    public List<Integer> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<Integer> groupIds) {
        this.groupIds = groupIds;
    }

    public String getPoNumber() {
        return poNumber;
    }

    public void setPoNumber(String poNumber) {
        this.poNumber = poNumber;
    }

    public Integer getDisplayNumberId() {
        return displayNumberId;
    }

    public void setDisplayNumberId(Integer displayNumberId) {
        this.displayNumberId = displayNumberId;
    }

    public List<String> getActivateModuleIds() {
        return activateModuleIds;
    }

    public void setActivateModuleIds(List<String> activateModuleIds) {
        this.activateModuleIds = activateModuleIds;
    }

    public String getAddressBookRequest() {
        return addressBookRequest;
    }

    public void setAddressBookRequest(String addressBookRequest) {
        this.addressBookRequest = addressBookRequest;
    }

    public String getAddressBookFolderName() {
        return addressBookFolderName;
    }

    public void setAddressBookFolderName(String addressBookFolderName) {
        this.addressBookFolderName = addressBookFolderName;
    }

    public String getDtmf() {
        return dtmf;
    }

    public void setDtmf(String dtmf) {
        this.dtmf = dtmf;
    }
}
