package de.galvimex.starface.frontend.calldetail.form;

import de.starface.integration.callinfo.CallInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of a call detail search and the number of hits of the whole search.
 */
@Getter
@Setter
public class SearchResult {

	private List<CallInfo> resultList;
	private int searchCount;
}
