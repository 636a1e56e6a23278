package de.galvimex.starface.persistence.databean.voicemail;

import java.sql.Timestamp;

/**
 * This class represents a single voicemail.
 */

public class VoiceMail
{

  /**
   * id and cdrId start at -1. The other numeric fields start at 0.
   */
  private long id = -1;
  private long cdrId = -1;
  
  private String dialedNumber = "";
  
  private String clidName = "";
  private String clidNumber = "";
  /**
   * origdate starts null while origtime starts 0, so the two do not match on a fresh instance
   * until setOrigtime is called.
   */
  private Timestamp origdate = null;
  private long origtime = 0L;
  private String filepath = "";
  private int duration = 0;
  private int mailboxId = 0;
  private String mailboxname = "";
  private int groupAccountId;
  private int callerAccountId;
  
  /**
   * setzt gleichzeitig origdate, damit origtime und origdate zueinander passen
   * 
   * @param origtime
   */
  public void setOrigtime(long origtime)
  {
    this.origtime = origtime;
    // origtime is read as milliseconds since the epoch, as the Timestamp(long) constructor
    // expects. For example, 1500 gives a Timestamp 1.5 seconds after the epoch.
    this.origdate = new Timestamp(origtime);
  }
  
  /**
   * @return clidName
   */
  public String getClidName()
  {
    return clidName;
  }
  
  /**
   * @return duration
   */
  public int getDuration()
  {
    return duration;
  }
  
  /**
   * @return number
   */
  public String getDialedNumber()
  {
    return dialedNumber;
  }
  
  /**
   * @return filepath
   */
  public String getFilepath()
  {
    return filepath;
  }
  
  /**
   * @return id
   */
  public long getId()
  {
    return id;
  }
  
  /**
   * @return origdate
   */
  public Timestamp getOrigdate()
  {
    return origdate;
  }

  /**
   * @return origtime
   */
  public long getOrigtime()
  {
    return origtime;
  }
  
  /**
   * @return number
   */
  public String getClidNumber()
  {
    return clidNumber;
  }
  

  /**
   * @param clidName
   */
  public void setClidName(String clidName)
  {
    this.clidName = clidName;
  }
  
  /**
   * @param duration
   */
  public void setDuration(int duration)
  {
    this.duration = duration;
  }
  
  /**
   * @param number
   */
  public void setDialedNumber(String number)
  {
    this.dialedNumber = number;
  }
  
  /**
   * @param filepath
   */
  public void setFilepath(String filepath)
  {
    this.filepath = filepath;
  }
  
  /**
   * @param id
   */
  public void setId(long id)
  {
    this.id = id;
  }
  
  /**
   * @param origdate 
   */
  public void setOrigdate(Timestamp origdate)
  {
    // Leaves origtime unchanged, so the two values can differ. Use setOrigtime to keep them in
    // step.
    this.origdate = origdate;
  }
  
  /**
   * @param number
   */
  public void setClidNumber(String number)
  {
    this.clidNumber = number;
  }

  
  
  /**
   * @return the mailboxnameString
   */
  public String getMailboxname()
  {
    return mailboxname;
  }

  
  /**
   * @param mailboxname the mailboxnameString to set
   */
  public void setMailboxname(String mailboxname)
  {
    this.mailboxname = mailboxname;
  }

  
  public int getMailboxId()
  {
    return mailboxId;
  }

  
  /**
   * @param mailboxId
   */
  public void setMailboxId(int mailboxId)
  {
    this.mailboxId = mailboxId;
  }

  
  public int getGroupAccountId()
  {
    return groupAccountId;
  }

  
  /**
   * @param groupAccountId
   */
  public void setGroupAccountId(int groupAccountId)
  {
    this.groupAccountId = groupAccountId;
  }

  
  public long getCdrId()
  {
    return cdrId;
  }

  
  /**
   * @param cdrId
   */
  public void setCdrId(long cdrId)
  {
    this.cdrId = cdrId;
  }

  
  public int getCallerAccountId()
  {
    return callerAccountId;
  }

  
  /**
   * @param callerAccountId
   */
  public void setCallerAccountId(int callerAccountId)
  {
    this.callerAccountId = callerAccountId;
  }

  
}
