/*
 * Mutable holder for one license-type record, which points to its application by a numeric code
 * rather than by an Application object.
 */
package br.evvotec.gisagri.models.License;

public class LicenseType
{
  private long Code;
  private String LicenseTypeID;
  /**
   * A plain number, so a zero here can mean either that it was never set or that the code really
   * is zero.
   */
  private long ApplicationCode;
  private String Name;
  private String Description;

  public long getCode()
  {
    return Code;
  }

  public void setCode(long code)
  {
    Code = code;
  }

  public long getApplicationCode()
  {
    return ApplicationCode;
  }

  public void setApplicationCode(long applicationCode)
  {
    ApplicationCode = applicationCode;
  }

  public String getName()
  {
    return Name;
  }

  public void setName(String name)
  {
    Name = name;
  }

  public String getLicenseTypeID()
  {
    return LicenseTypeID;
  }

  public void setLicenseTypeID(String licenseTypeID)
  {
    LicenseTypeID = licenseTypeID;
  }

  public String getDescription()
  {
    return Description;
  }

  public void setDescription(String description)
  {
    Description = description;
  }
}
