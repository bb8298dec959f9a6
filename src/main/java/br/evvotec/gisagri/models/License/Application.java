/*
 * Plain mutable holder for one application record, where each getter and setter reads or replaces
 * its field directly with no checks, so unset fields stay at Java defaults (zero for Code, null
 * for the rest).
 */
package br.evvotec.gisagri.models.License;

import java.util.Date;

public class Application
{
    private long Code;
    private String Name;
    private String ApplicatioID;
    private String Description;
    /**
     * The Date is kept and returned as the same reference, so changing a Date object passed in or
     * handed out also changes this record.
     */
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

    public String getName()
    {
        return Name;
    }

    public void setName(String name)
    {
        Name = name;
    }

    public String getApplicatioID()
    {
        return ApplicatioID;
    }

    public void setApplicatioID(String applicatioID)
    {
        ApplicatioID = applicatioID;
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
        this.Status = status;
    }
}
