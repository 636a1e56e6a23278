/*
 * Extends a voicemail user entry with the account it is linked to, a link id, an optional custom
 * name and a send-mail flag. It derives the name shown to users from these.
 */
package de.galvimex.starface.persistence.databean.voicemail;

import de.galvimex.starface.helpers.StringParameter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class Account2VoicemailuserBean extends VoicemailuserBean {

  private static final long serialVersionUID = 1L;

  /**
   * Ids start at -1, and the custom name starts as an empty string rather than null.
   */
  private int account2voicemailboxId = -1;
  private int accountId = -1;
  private String customName = "";
  private boolean sendMail;
  
  public int getAccountId() {
    return accountId;
  }
  public void setAccountId(int accountId) {
    this.accountId = accountId;
  }
  
  public String getCustomName() {
    return customName;
  }
  
  public String getCustomNameEscaped() {
      return StringEscapeUtils.escapeHtml4(getCustomName());
    }
  
  public void setCustomName(String customName) {
    // The name passes through StringParameter.cutInjectionChars before it is stored, so
    // getCustomName may return text that differs from what was passed in.
    this.customName = StringParameter.cutInjectionChars(customName);
  }

  
  public boolean getSendMail() {
    return sendMail;
  }
  
  public void setSendMail(boolean sendMail) {
    this.sendMail = sendMail;
  }
  
  /**
   * Delegates with ignoreMailboxname set to false, and that false is what reaches the superclass
   * comparison.
   */
  public boolean equals(Object b2) {
    return this.equals(b2, false);
  }
  
  /**
   * Returns false for null and for any object that is not an Account2VoicemailuserBean. After
   * accountId, customName (null-safe) and sendMail, the superclass comparison decides.
   */
  public boolean equals(Object b2,boolean ignoreMailboxname) {
    if (!(b2 instanceof Account2VoicemailuserBean))
      return false;
    
    Account2VoicemailuserBean b1 = this;
    Account2VoicemailuserBean b2c = (Account2VoicemailuserBean)b2;
    
    // The link id account2voicemailboxId is not compared, so two links that differ only there
    // count as equal.
    if (b1.accountId != b2c.accountId)
      return false;
    
    if (!StringUtils.equals(b1.customName, b2c.customName))
      return false;
    
    if (b1.sendMail != b2c.sendMail)
      return false;
    
    return super.equals(b2, ignoreMailboxname);
  }
  
  public int getAccount2voicemailboxId() {
    return account2voicemailboxId;
  }
  
  public void setAccount2voicemailboxId(int id) {
    this.account2voicemailboxId = id;
  }
  
  public String getDisplayName() {
    // A null, empty or whitespace-only custom name falls back to the mailbox name. For example, a
    // custom name of "  " shows the mailbox name.
    return StringUtils.isBlank(this.getCustomName()) ? this.getMailboxname() : this.getCustomName();
  }
  
  public String getDisplayNameEscaped() {
    return StringUtils.isBlank(this.getCustomName()) ? this.getMailboxnameEscaped() : this.getCustomNameEscaped();
  }
  
}
