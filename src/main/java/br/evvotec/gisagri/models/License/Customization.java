/*
 * Mutable holder for a customization record that carries three URL strings plus a code, a creation
 * time and a status, each behind a direct getter and setter.
 */
package br.evvotec.gisagri.models.License;

import java.util.Date;

public class Customization
{
  private long Code;
  /**
   * The URLs are stored as the given strings, and nothing here checks their form or whether they
   * are present.
   */
  private String UrlIcon;
  private String UrlLogo;
  private String UrlBanner;
  private Date CreationTime;
  private String Status;

  public long getCode()
  {
    return Code;
  }

  public void setCode(long code)
  {
    Code = code;
  }

  public String getUrlIcon()
  {
    return UrlIcon;
  }

  public void setUrlIcon(String urlIcon)
  {
    UrlIcon = urlIcon;
  }

  public String getUrlLogo()
  {
    return UrlLogo;
  }

  public void setUrlLogo(String urlLogo)
  {
    UrlLogo = urlLogo;
  }

  public String getUrlBanner()
  {
    return UrlBanner;
  }

  public void setUrlBanner(String urlBanner)
  {
    UrlBanner = urlBanner;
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
    this.Status = status;
  }
}
