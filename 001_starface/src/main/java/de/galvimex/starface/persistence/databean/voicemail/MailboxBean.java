package de.galvimex.starface.persistence.databean.voicemail;

/**
 * This class represents a mailbox.
 */
public class MailboxBean
{
  /**
   * Constructor of the bean. Creates an empty mailbox entry.
   */
  public MailboxBean()
  {
    // All three fields start as empty strings, so the getters return non-null values until a
    // setter or the other constructor passes null.
    itsMailbox = "";
    itsContext = "";
    itsName    = "";
  }
  
  /**
   * Constructor of the bean.
   * 
   * @param aContext   the context
   * @param aMailbox   the mailbox
   * @param aName      the customer name
   */
  public MailboxBean(String aContext,
                     String aMailbox,
                     String aName)
  {
    // The arguments come in the order context, mailbox, name and are stored as given; null is kept
    // as null.
    itsContext = aContext;
    itsMailbox = aMailbox;
    itsName = aName;
  }
  
  /**
   * Get the context.
   * 
   * @return the context.
   */
  public String getContext() { return itsContext; }
  
  /**
   * Get the mailbox.
   * 
   * @return the mailbox.
   */
  public String getMailbox() { return itsMailbox; }
  
  /**
   * Get the customer name.
   * 
   * @return the customer name.
   */
  public String getName() { return itsName; }

  /**
   * Set the context.
   */
  public void setContext(String aContext) { itsContext = aContext; }
  
  /**
   * Set the mailbox.
   */
  public void setMailbox(String aMailbox) { itsMailbox = aMailbox; }
  
  /**
   * Set the customer name.
   */
  public void setName(String aName) { itsName = aName; }
  
  //--- private section -------------------------------------------------------
  
  /**
   * The name of the mailbox.
   */
  private String itsMailbox;
  
  /**
   * The context where the mailbox resides in.
   */
  private String itsContext;
  
  /**
   * The name of the customer who owns the mailbox.
   */
  private String itsName;
  
}
