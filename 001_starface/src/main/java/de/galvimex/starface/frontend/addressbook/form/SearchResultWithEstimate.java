package de.galvimex.starface.frontend.addressbook.form;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of contacts and the estimated number of hits of the whole search.
 */
@Getter
@Setter
public class SearchResultWithEstimate {

	private List<AddressbookContact> contacts = new ArrayList<>();
	private int estimatedCount;
}
