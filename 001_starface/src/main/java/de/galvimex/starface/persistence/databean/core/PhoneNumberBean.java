/*
 * Extends PhoneNumberBeanLite with an active flag, a standard call-handling rule and group and
 * user account ids, and decides from that rule whether the number rings. equals adds active and
 * stdRule to the inherited check, and hashCode is inherited unchanged.
 */
package de.galvimex.starface.persistence.databean.core;

import de.starface.ch.routing.service.CallServiceId;
import de.galvimex.starface.beans.CallHandlingServiceBean;

import java.util.stream.Stream;

/**
 * Telefonnummer
 *
 */
public class PhoneNumberBean extends PhoneNumberBeanLite implements Cloneable, Comparable<PhoneNumberBean>{

	private static final long serialVersionUID = 3834592093124309304L;
	
	private boolean active;
	private CallHandlingServiceBean stdRule;
	/**
	 * Both account ids start at -1 and take no part in equals.
	 */
	private int groupAccountId = -1;
	private int userAccountId = -1;

	public CallHandlingServiceBean getStdRule() {
		return stdRule;
	}

	public void setStdRule(CallHandlingServiceBean stdRule) {
		this.stdRule = stdRule;
	}

	public boolean isActive(){
		return active;
	}

	public void setActive(boolean active){
		this.active = active;
	}

	public void setUserAcountId(int assignedAccountId){
		this.userAccountId = assignedAccountId;
	}
	
	public int getUserAccountId(){
		return userAccountId;
	}
	
	@Override
	public boolean equals(Object o){
		if (o == null) return false;
		if(!super.equals(o)) return false;
		if(o instanceof PhoneNumberBean){
			PhoneNumberBean pn = (PhoneNumberBean) o;
			if(active != pn.active) return false;
			if(stdRule == null && pn.stdRule != null) return false;
			if(stdRule != null && !stdRule.equals(pn.stdRule)) return false;
		}
		return true;
	}
	/**
	 * Creates a shallow copy
	*/
	@Override
	public Object clone()
	{
		// The copy shares the same stdRule object with this one.
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public int getGroupAccountId() {
		return groupAccountId;
	}

	public void setGroupAccountId(int groupAccountId) {
		this.groupAccountId = groupAccountId;
	}
	
	public boolean getNumberIsForRinging() {
		// With no rule the number counts as ringing; otherwise the rule's service id must equal
		// the id of one of the five listed CallServiceId values.
		if(stdRule != null){
			return Stream.of(
					CallServiceId.UserService,
					CallServiceId.BroadcastService,
					CallServiceId.CallHuntingService,
					CallServiceId.QueueEntryService,
					CallServiceId.RingAllGroupService)
					.anyMatch(callServiceId -> stdRule.getServiceId() ==  callServiceId.getID());
		}
		return true;
	}

	@Override
	public int compareTo(PhoneNumberBean o) {
		if(o == null || this.getPhoneNumber() == null){
			return 0;
		}
		return this.getPhoneNumber().compareTo(o.getPhoneNumber());
	}

}
