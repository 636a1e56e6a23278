/*
 * Two-way index between accounts and telephones, filled by addRelation and read through two
 * lookups. Account keys in the account-to-phones map are the integer's decimal string, so account
 * 42 is looked up as "42". The reverse map returns Integer account ids.
 */
package de.galvimex.starface.persistence.databean.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AccountTelephoneMapping
{

	private Map<String, Set<String>> mapAccountToPhones;
	private Map<String, Set<Integer>> mapPhoneToAccounts;

	public AccountTelephoneMapping()
	{
		mapAccountToPhones = new HashMap<>();
		mapPhoneToAccounts = new HashMap<>();
	}

	/**
	 * Updates both maps together; account must be non-null. Phones per account keep insertion
	 * order, and repeating a pair changes nothing.
	 */
	public void addRelation(Integer account, String telephone)
	{
		Set<String> phones = mapAccountToPhones.get(account.toString());
		if (phones == null)
		{
			phones = new LinkedHashSet<>();
			mapAccountToPhones.put(account.toString(), phones);
		}
		phones.add(telephone);

		Set<Integer> accounts = mapPhoneToAccounts.get(telephone);
		if (accounts == null)
		{
			accounts = new HashSet<>();
			mapPhoneToAccounts.put(telephone, accounts);
		}
		accounts.add(account);
	}

	/**
	 * Returns a read-only view that reflects later additions, or an empty set for an unknown
	 * account.
	 */
	public Set<String> getTelephonesMappedForAccount(String account)
	{
		Set<String> phones = mapAccountToPhones.get(account);
		if (phones == null)
		{
			return Collections.emptySet();
		}
		return Collections.unmodifiableSet(phones);
	}

	public Set<Integer> getAccountsMappedForTelephoneOnly(String telephone)
	{
		Set<Integer> accounts = mapPhoneToAccounts.get(telephone);
		if (accounts == null)
		{
			return Collections.emptySet();
		}
		return Collections.unmodifiableSet(accounts);
	}
}
