/*
 * Minimal mutable key/value pair of strings, used as the element type of the settings lists.
 */
package br.evvotec.gisagri.models.License;

public class Setting
{
  private String Key;
  private String Value;

  public String getKey()
  {
    return Key;
  }

  public void setKey(String key)
  {
    this.Key = key;
  }

  public String getValue()
  {
    return Value;
  }

  public void setValue(String value)
  {
    this.Value = value;
  }
}
