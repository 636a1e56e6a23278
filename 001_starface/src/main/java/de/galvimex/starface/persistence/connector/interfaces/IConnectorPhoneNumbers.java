/*
 * Declares the persistence operations for phone numbers tied to accounts. It covers reading the
 * display and primary numbers of one account and listing internal and external numbers, either all
 * of them or the available subset, optionally narrowed to one account id. It also covers storing
 * number blocks and number lists under an account and type id, and querying assigned telephone,
 * conference and module numbers with filters.
 */
package de.galvimex.starface.persistence.connector.interfaces;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.galvimex.starface.persistence.databean.core.PhoneNumberInfoBean;

import java.util.List;
import java.util.Map;

public interface IConnectorPhoneNumbers
{
	List<PhoneNumberBean> getNumberDisplayList4AccountId(int aID);
	
	/**
	 * fetches all assigned primary phone numbers for all accounts
	 * 
	 * @return a map with accountid as key and the primary internal number as value 
	 */
	Map<String, String> getPrimaryExtensionMapping();

	List<PhoneNumberBeanLite> getAvailableInternalPhoneNumbers();

	List<PhoneNumberBeanLite> getAllInternalNumbers();

	/**
	 * Returns a single id for the account, unlike getNumberDisplayList4AccountId, which returns a
	 * list of beans.
	 */
	int getDisplayNumberIdForAccountId(int aID);

	List<PhoneNumberBeanLite> getAvailableExternalPhoneNumbers();

	List<PhoneNumberBeanLite> getAllExternalNumbers();

	List<PhoneNumberBeanLite> getAvailableExternalPhoneNumbersForAccountId(int aID);

	List<PhoneNumberBeanLite> getAvailableInternalPhoneNumbersForAccountId(int aID);

	boolean saveTelephonenumberBlock(String type, String UUID, String BLOCKNAME, int ACCOUNTID, int TYPE_ID);

	boolean modifyTelephonenumberBlock(String telephonenumberfrom, String telephonenumberto, String blockname, int accountId, int typeId);

	boolean modifyTelephonenumberVector(List<String> numberArray, int accountid, int typeid);
	
	int getPrimaryInternPhoneNumberId4Account(int accountId);
	
	void savePrimaryInternPhoneNumberId4Account(int accountId, int phoneNumberId);
	
	/**
	 * Only this assigned-number query takes limit, offset and searchField. The conference and
	 * module variants take a usageFilter instead, and the module variant also needs the caller's
	 * ModuleRegistry.
	 */
	List<PhoneNumberInfoBean> getAssignedTelephoneNumbers(int accountId, int limit, int offset, String searchField, boolean activeOnly, String searchKeyword);
			
	List<PhoneNumberInfoBean> getAssignedConferenceNumbers(int accountId, String usageFilter, boolean activeOnly, String searchKeyword);	
	
	List<PhoneNumberInfoBean> getAssignedModuleNumbers(int accountId, String usageFilter, boolean activeOnly, String searchKeyword, ModuleRegistry moduleRegistry);	
	
}
