/*
 * Keeps an ordered list of account-linked voicemail users and remembers a selected mailbox id. It
 * finds entries by mailbox string or by id with a linear scan.
 */
package de.galvimex.starface.persistence.databean.voicemail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class VoicemailUserList {
  private static final long serialVersionUID = 1L;
  
  private int selected;
  private List<Account2VoicemailuserBean> list = new ArrayList<Account2VoicemailuserBean>();
  
  public List<Account2VoicemailuserBean> getList() {
    return list;
  }
  public void setList(List<Account2VoicemailuserBean> list) {
    this.list = list;
  }

  public void addUserBean(Account2VoicemailuserBean userBean) {
    this.list.add(userBean);
    // Only the first bean added becomes the selection, and later adds leave the selection alone.
    // setList does not run this check.
    if( this.list.size() == 1 )
      selected = userBean.getId();
  }
  
  public boolean isEmpty() {
    // Also covers a null list, which setList allows.
    return list == null || list.isEmpty();
  }
  
  public Account2VoicemailuserBean first() {
    // Throws IndexOutOfBoundsException when the list is empty, so call isEmpty first.
    return list.get(0);
  }

  public int getSelected() {
    return selected;
  }

  public void setSelected(int selectedVoiceboxId) {
    this.selected = selectedVoiceboxId;
  }
  
  public int getVoicemailBoxId4Voicemailbox( String mailbox ) {
    // Stays -1 when no entry has the given mailbox.
    int selectedVoiceboxId = -1;
    
    VoicemailuserBean vmub = getVoicemailUserBeanForMailbox(mailbox);
    if( vmub != null )
      selectedVoiceboxId = vmub.getId();
    else
      selectedVoiceboxId = -1;
    
    return selectedVoiceboxId;
  }
  
  public Account2VoicemailuserBean getVoicemailUserBeanForMailbox( String mailbox ) {
    Iterator<Account2VoicemailuserBean> iter = list.iterator();
    while (iter.hasNext()) {
      Account2VoicemailuserBean vub = iter.next();
      // StringUtils.equals is null-safe, so a null mailbox matches an entry whose mailbox is null.
      // The first match wins.
      if( StringUtils.equals(vub.getMailbox(), mailbox) )
        return vub;
    }
    return null;
  }
  
  public Account2VoicemailuserBean getVoicemailUserBeanForMailboxId( int mailboxId ) {
    Iterator<Account2VoicemailuserBean> iter = list.iterator();
    while (iter.hasNext()) {
      Account2VoicemailuserBean vub = iter.next();
      if( vub.getId() == mailboxId )
        return vub;
    }
    return null;
  }
}
