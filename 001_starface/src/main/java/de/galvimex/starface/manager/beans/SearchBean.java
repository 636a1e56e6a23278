package de.galvimex.starface.manager.beans;

import java.util.Collection;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Criteria of an address book search: the fields searched (filterSet) and returned (listSet), the
 * folders searched, order and page, and the account searching (-1 for none).
 */
@Getter
@Setter
public class SearchBean {

	private int accountId = -1;
	private Set<String> filterSet;
	private Set<String> listSet;
	private String searchBase;
	private Collection<String> searchBaseList;
	private String orderColumn;
	private boolean reverse;
	private boolean fuzzy;
	private int startIndex;
	private int pageSize;
}
