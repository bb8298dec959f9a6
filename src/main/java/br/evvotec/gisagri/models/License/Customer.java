/*
 * Mutable holder for one customer record, which nests one Customization object that is reached
 * through its own getter and setter.
 */
package br.evvotec.gisagri.models.License;

import java.util.Date;

public class Customer
{
  private long Code;
  private String Name;
  private String Description;
  private Date CreationTime;
  private String Status;
  /**
   * Held by reference and null until set, so reading any of its fields needs a null check first.
   */
  private Customization IdentityCustom;

  public long getCode()
  {
    return Code;
  }

  public void setCode(long code)
  {
    Code = code;
  }

  public String getName()
  {
    return Name;
  }

  public void setName(String name)
  {
    Name = name;
  }

  public String getDescription()
  {
    return Description;
  }

  public void setDescription(String description)
  {
    Description = description;
  }

  public Date getCreationTime()
  {
    return CreationTime;
  }

  public void setCreationTime(Date creationTime)
  {
    CreationTime = creationTime;
  }

  public String getStatus()
  {
    return Status;
  }

  public void setStatus(String status)
  {
    Status = status;
  }

  public Customization getIdentityCustom()
  {
    return IdentityCustom;
  }

  public void setIdentityCustom(Customization identityCustom)
  {
    IdentityCustom = identityCustom;
  }

}
