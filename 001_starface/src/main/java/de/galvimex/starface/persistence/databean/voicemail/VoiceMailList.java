/*
 * Collects voicemails in insertion order, together with a result length that is stored separately.
 */
package de.galvimex.starface.persistence.databean.voicemail;

import java.util.Vector;

/**
 * This class represents a result list of voicemails.
 */
public class VoiceMailList
{
  private Vector<VoiceMail> voiceMails = new Vector<VoiceMail>();
  /**
   * addVoicemail never updates this value, so it can differ from size().
   */
  private int resultLength;
  
  /**
   * @param vm
   */
  public void addVoicemail(VoiceMail vm)
  {
    voiceMails.add(vm);
  }
  

  public int getResultLength()
  {
    return resultLength;
  }

  
  /**
   * @param resultLength
   */
  public void setResultLength(int resultLength)
  {
    this.resultLength = resultLength;
  }

  
  public Vector<VoiceMail> getVoiceMailList()
  {
    // Returns the live Vector, so changes made through it affect this list.
    return voiceMails;
  }

  public int size()
  {
    return voiceMails.size();
  }
  
}
