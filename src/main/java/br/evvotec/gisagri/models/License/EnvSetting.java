/*
 * Mutable holder for one key/value setting that is tied to a license by its numeric code and to an
 * environment by a full ApplicationEnvironment reference.
 */
package br.evvotec.gisagri.models.License;

public class EnvSetting
{
  private long Code;
  /**
   * This is only a number, not a License object, so resolving it to a license happens outside this
   * class.
   */
  private long LicenseCode;
  private ApplicationEnvironment Environment;
  private String Description;
  /**
   * Key and Value are free strings with no uniqueness or null checks.
   */
  private String Key;
  private String Value;

  public long getCode()
  {
    return Code;
  }

  public void setCode(long code)
  {
    Code = code;
  }

  public long getLicenseCode()
  {
    return LicenseCode;
  }

  public void setLicenseCode(long licenseCode)
  {
    LicenseCode = licenseCode;
  }

  public ApplicationEnvironment getEnvironment()
  {
    return Environment;
  }

  public void setEnvironment(ApplicationEnvironment environment)
  {
    Environment = environment;
  }

  public String getDescription()
  {
    return Description;
  }

  public void setDescription(String description)
  {
    Description = description;
  }

  public String getKey()
  {
    return Key;
  }

  public void setKey(String key)
  {
    Key = key;
  }

  public String getValue()
  {
    return Value;
  }

  public void setValue(String value)
  {
    Value = value;
  }
}
