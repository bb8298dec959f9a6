/*
 * Mutable holder for one environment record and its attached Setting list, read and written
 * through plain accessors that do no validation or copying.
 */
package br.evvotec.gisagri.models.License;

import java.util.Date;
import java.util.List;

public class ApplicationEnvironment
{
  private long ID;
  private String Code;
  private String Name;
  private String Description;
  private Date CreationTime;
  /**
   * Stays false until setActive is called.
   */
  private boolean Active;
  /**
   * The list is stored and returned as the same reference and is null until setSettings runs, so
   * callers that iterate it must handle null.
   */
  private List<Setting> Settings;

  public long getID()
  {
    return ID;
  }

  public void setID(long ID)
  {
    this.ID = ID;
  }

  public String getCode()
  {
    return Code;
  }

  public void setCode(String code)
  {
    this.Code = code;
  }

  public String getName()
  {
    return Name;
  }

  public void setName(String name)
  {
    this.Name = name;
  }

  public String getDescription()
  {
    return Description;
  }

  public void setDescription(String description)
  {
    this.Description = description;
  }

  public Date getCreationTime()
  {
    return CreationTime;
  }

  public void setCreationTime(Date creationTime)
  {
    CreationTime = creationTime;
  }

  public boolean isActive()
  {
    return Active;
  }

  public void setActive(boolean active)
  {
    Active = active;
  }

  public List<Setting> getSettings()
  {
    return Settings;
  }

  public void setSettings(List<Setting> settings)
  {
    Settings = settings;
  }
}
