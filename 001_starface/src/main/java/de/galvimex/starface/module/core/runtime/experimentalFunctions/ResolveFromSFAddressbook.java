/*
 * Looks up a phone number in the STARFACE address book through
 * ModuleBusinessObject.resolveIncomingCall and copies the matching entry into the outputs. The
 * account id is used both in the query and to pick the entry from the returned container. If no
 * entry exists for that id, every output keeps its default and success stays false.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.persistence.connector.addressbook.ResolveObject;
import de.galvimex.starface.persistence.connector.addressbook.ResolveObjectContainer;

@Function(visibility = Visibility.Private, name = "ResolveFromSFAddressbook", description = "Resolves phonenumber from STARFACE addressbook, if STARFACE User is set, it will also resolve from private folder. ")
public class ResolveFromSFAddressbook implements IBaseExecutable
{
	
	/**
	 * Defaults to -1L, so the intValue calls in execute have a non-null Long when no user is
	 * given.
	 */
	@InputVar(label = "User" , description = "If the STARFACE user is set resolving will include the private addressbook of this user.", type = VariableType.STARFACE_USER)
	public Long accountId = -1L;
	@InputVar(label = "Phonenumber" , description = "Phonenumber to resolve from addressbook")
	public String extention = "";
	
	
	@OutputVar(label = "Success", description = "Indication whether the lookup was successful or not")
	public Boolean success = false;
	@OutputVar(label = "Firstname", description = "The found first name.")
	public String firstName = "";
	@OutputVar(label = "Lastname", description = "The found last name.")
	public String lastName = "";
	@OutputVar(label = "Company", description = "The found company name.")
	public String companyName = "";
	@OutputVar(label = "Formatted name", description = "Combination of firstname, lastname, company.")
	public String formattedName = "";
	
	
	@Override
	public void execute(IRuntimeEnvironment context) throws Exception
	{
		ModuleBusinessObject bo = context.provider().fetch(ModuleBusinessObject.class);
		ResolveObjectContainer resolveContainer = bo.resolveIncomingCall(extention, accountId.intValue());
		// The entry is taken for the same account id used in the query, e.g. -1 when no user is
		// set.
		ResolveObject resolve = resolveContainer.getResolveObjectForAccountId(accountId.intValue());
		if(	resolve == null)
		{
			return;
		}
		// success is set only after a non-null entry is found, before the name fields are copied.
		success = true;
		firstName = resolve.getFirstname();
		lastName = resolve.getName();
		companyName = resolve.getCompany();
		// The formatted name is the entry's display string and is not assembled here from the
		// three name parts.
		formattedName = resolve.getDisplayString();
	}

}
