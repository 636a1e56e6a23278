/*
 * Carries optional criteria for selecting users: a range, a search term, a creation-time window,
 * group ids and three tri-state flags. Lombok adds getters and setters, and each fluent method
 * sets one field and returns this so calls chain, e.g. new
 * UserFilter().searchTerm("x").accountActive(true). A null Boolean or Instant means the criterion
 * was not set. groupIds starts as an empty HashSet, but groupIds(...) stores whatever set it
 * receives, including null.
 */
package de.galvimex.starface.persistence.databean.core;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserFilter {
    private String rangeFrom;
    private String rangeTo;
    private String searchTerm;
    private Instant createdFrom;
    private Instant createdTo;
    private Set<Integer> groupIds = new HashSet<>();
    private Boolean adminPermission;
    private Boolean idpFallbackAllowed;
    private Boolean accountActive;

    public UserFilter() {
    }

    public UserFilter rangeFrom(String rangeFrom) {
        this.rangeFrom = rangeFrom;
        return this;
    }

    public UserFilter rangeTo(String rangeTo) {
        this.rangeTo = rangeTo;
        return this;
    }

    public UserFilter searchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
        return this;
    }

    public UserFilter createdFrom(Instant createdFrom) {
        this.createdFrom = createdFrom;
        return this;
    }

    public UserFilter groupIds(Set<Integer> groupIds) {
        this.groupIds = groupIds;
        return this;
    }

    public UserFilter createdTo(Instant createdTo) {
        this.createdTo = createdTo;
        return this;
    }

    public UserFilter adminPermission(Boolean adminPermission) {
        this.adminPermission = adminPermission;
        return this;
    }

    public UserFilter idpFallbackAllowed(Boolean idpFallbackAllowed) {
        this.idpFallbackAllowed = idpFallbackAllowed;
        return this;
    }

    public UserFilter accountActive(Boolean accountActive) {
        this.accountActive = accountActive;
        return this;
    }
}
