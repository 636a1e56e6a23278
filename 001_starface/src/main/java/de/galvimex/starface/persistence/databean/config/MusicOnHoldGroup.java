/*
 * Models one music-on-hold group for editing. It holds the group's assigned state (id, name,
 * numbers, groups, users, filenames) plus candidate lists of internal and external numbers,
 * groups, users and active phones. The candidate lists stay empty until init loads them from a
 * ResourceDataHandler and a CATConnectorPGSQL, which the no-argument constructor fetches from
 * StarfaceComponentProvider. equals, hashCode and clone cover only the assigned state and ignore
 * the candidate lists and directory.
 */
package de.galvimex.starface.persistence.databean.config;

import de.starface.callhandling.Callhandling;
import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.helpers.StringParameter;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.connector.ResourceDataHandler;
import de.galvimex.starface.persistence.databean.core.Group;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.galvimex.starface.persistence.databean.core.UserData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MusicOnHoldGroup implements Comparable<MusicOnHoldGroup>, Cloneable
{
	private final ResourceDataHandler dataSource;
	private final CATConnectorPGSQL phoneNumberSource;
	private List<PhoneNumberBeanLite> exNumbers = new ArrayList<>();
	private List<PhoneNumberBeanLite> inNumbers = new ArrayList<>();
	private String name = "";
	private int id = 0;
	private List<PhoneNumberBeanLite> numbers = new ArrayList<>();
	private List<Group> groups = new ArrayList<>();
	private List<Group> availableGroups = new ArrayList<>();
	private Map<Integer, String> filenames;
	private List<UserData> users = new ArrayList<>();
	private List<UserData> availableUsers = new ArrayList<>();
	private List<String> availablePhones = new ArrayList<>();
	private String directory;

	public String getDirectory()
	{
		return directory;
	}

	public void setDirectory(String _directory)
	{
		directory = _directory;
	}

	/**
	 * Must run before the candidate getters return loaded data. Calling it again replaces the
	 * number, group and user lists but appends to availablePhones, so those phones would then
	 * appear twice.
	 */
	public void init(int accountId)
	{
		loadNumbers();
		loadGroups();
		loadUsers();
		loadPhones(accountId);
	}

	/**
	 * Drops from both number lists every entry whose id appears in the filterNumbers list. For
	 * example, with filter [5], an internal number with id 5 is removed while id 6 stays. Removal
	 * goes through the iterator, so the lists returned by the connector must be modifiable.
	 */
	private void loadNumbers()
	{
		inNumbers = phoneNumberSource.getAllInternalNumbers();
		exNumbers = phoneNumberSource.getAllExternalNumbers();
		List<Integer> filter = dataSource.filterNumbers();
		Iterator<PhoneNumberBeanLite> iter = inNumbers.iterator();
		while(iter.hasNext())
		{
			PhoneNumberBeanLite p = iter.next();
			if (filter.contains(p.getId()))
			{
				iter.remove();
			}
		}
		iter = exNumbers.iterator();
		while(iter.hasNext())
		{
			PhoneNumberBeanLite p = iter.next();
			if (filter.contains(p.getId()))
			{
				iter.remove();
			}
		}
	}

	/**
	 * Fetches the active phones for the account from the call handling configuration API and adds
	 * them to the existing list instead of replacing it.
	 */
	private void loadPhones(int accountId)
	{
		Set<String> phones = StarfaceComponentProvider.getInstance().fetch(Callhandling.class).getConfigurationModelApi().getAllActivePhonesForAccount(accountId);
		availablePhones.addAll(phones);
	}

	private void loadGroups()
	{
		availableGroups = dataSource.getAvailableGroups();
	}

	private void loadUsers()
	{
		availableUsers = dataSource.getAvailableUsers();
	}

	public List<PhoneNumberBeanLite> getExNumbers()
	{
		return exNumbers;
	}

	public List<PhoneNumberBeanLite> getInNumbers()
	{
		return inNumbers;
	}

	public Map<Integer, String> getFilenames()
	{
		return filenames;
	}

	public void setFilenames(Map<Integer, String> _filenames)
	{
		this.filenames = _filenames;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Stores the result of StringParameter.cutInjectionChars rather than the argument as given,
	 * and clone sets the name through this same path.
	 */
	public void setName(String _name)
	{
		this.name = StringParameter.cutInjectionChars(_name);
	}

	public int getId()
	{
		return id;
	}

	public void setId(int _id)
	{
		id = _id;
	}

	public List<PhoneNumberBeanLite> getNumbers()
	{
		return numbers;
	}

	public void setNumbers(List<PhoneNumberBeanLite> _numbers)
	{
		numbers = _numbers;
	}

	public List<Group> getGroups()
	{
		return groups;
	}

	public void setGroups(List<Group> _groups)
	{
		groups = _groups;
	}

	public List<Group> getAvailableGroups()
	{
		return availableGroups;
	}

	public void setAvailableGroups(List<Group> _availableGroups)
	{
		availableGroups = _availableGroups;
	}

	/**
	 * Orders by id alone, so two groups with the same id compare as 0 even when equals, which also
	 * checks name, numbers and more, returns false.
	 */
	@Override
	public int compareTo(MusicOnHoldGroup g)
	{
		return Integer.compare(id, g.getId());
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null)
		{
			return false;
		}
		if (o == this)
		{
			return true;
		}
		if (getClass() != o.getClass())
		{
			return false;
		}
		MusicOnHoldGroup h = (MusicOnHoldGroup) o;
		if (id != h.getId())
		{
			return false;
		}
		if (!StringUtils.equals(h.getName(), name))
		{
			return false;
		}
		if (!numbers.equals(h.getNumbers()))
		{
			return false;
		}
		// filenames are compared whenever either side is non-null. A group without filenames
		// therefore only equals a group that also has none.
		if (filenames != null || h.getFilenames() != null)
		{
			if (!Objects.equals(filenames, h.getFilenames()))
			{
				return false;
			}
		}
		if (!groups.equals(h.getGroups()))
		{
			return false;
		}
		return users.equals(h.getUsers());
	}

	/**
	 * Hashes the same six fields that equals compares, which keeps the two consistent.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(id, name, numbers, groups, filenames, users);
	}

	/**
	 * Builds the copy through the no-argument constructor, so it fetches its data sources anew and
	 * starts with empty candidate lists and no directory; call init on it if those are needed. The
	 * lists and the filename map are new containers, but their elements are shared with this
	 * instance, and the LinkedHashMap keeps the source map's order.
	 */
	@Override
	public MusicOnHoldGroup clone()
	{
		MusicOnHoldGroup h = new MusicOnHoldGroup();
		h.setName(name);
		if (filenames != null)
		{
			h.setFilenames(new LinkedHashMap<>(filenames));
		}
		h.setNumbers(new ArrayList<>(numbers));
		h.setGroups(new ArrayList<>(groups));
		h.setUsers(new ArrayList<>(users));
		h.setId(id);
		return h;
	}

	public List<UserData> getUsers()
	{
		return users;
	}

	public void setUsers(List<UserData> users)
	{
		this.users = users;
	}

	public List<UserData> getAvailableUsers()
	{
		return availableUsers;
	}

	public void setAvailableUsers(List<UserData> availableUsers)
	{
		this.availableUsers = availableUsers;
	}

	public List<String> getAvailablePhones()
	{
		return availablePhones;
	}

	public void setAvailablePhones(List<String> availablePhones)
	{
		this.availablePhones = availablePhones;
	}

	/**
	 * Takes the data sources directly; both fields are final, so a group keeps these sources for
	 * its whole life.
	 */
	public MusicOnHoldGroup(ResourceDataHandler handler, CATConnectorPGSQL con)
	{
		dataSource = handler;
		phoneNumberSource = con;
	}

	public MusicOnHoldGroup()
	{
		this(StarfaceComponentProvider.getInstance().fetch(ResourceDataHandler.class), StarfaceComponentProvider.getInstance().fetch(CATConnectorPGSQL.class));
	}
}
