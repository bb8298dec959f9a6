/*
 * Aggregates one license record by referencing a Customer, an Application and a LicenseType, with
 * a key, two timestamps, and lists of environments and settings. Every field is public, so callers
 * can use either the accessors or the fields directly, and neither path adds checks or copies.
 */
package br.evvotec.gisagri.models.License;

import java.util.Date;
import java.util.List;

public class License {
    /**
     * Because the fields are public, a setter is not the only way in, and a direct assignment
     * bypasses nothing since the setters do no more than assign.
     */
    public long ID;
    public String Code;
    /**
     * Some fields share their type's name, and Java resolves such a bare name to the field where
     * an expression is expected but to the class in type positions such as return types.
     */
    public Customer Customer;
    public Application Application;
    public LicenseType LicenseType;
    public String LicenseKey;
    /**
     * Both times are plain Date references, and nothing here checks that expiration comes after
     * authorization or that either is set.
     */
    public Date AuthorizationTime;
    public Date ExpirationTime;
    /**
     * Both lists are null until assigned and are returned as the same reference, so changes
     * through a returned list affect this license.
     */
    public List<ApplicationEnvironment> Environments;
    public List<Setting> Settings;

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public Customer getCustomer() {
        return Customer;
    }

    public void setCustomer(Customer customer) {
        Customer = customer;
    }

    public Application getApplication() {
        return Application;
    }

    public void setApplication(Application application) {
        Application = application;
    }

    public LicenseType getLicenseType() {
        return LicenseType;
    }

    public void setLicenseType(LicenseType licenseType) {
        LicenseType = licenseType;
    }

    public String getLicenseKey() {
        return LicenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        LicenseKey = licenseKey;
    }

    public Date getAuthorizationTime() {
        return AuthorizationTime;
    }

    public void setAuthorizationTime(Date authorizationTime) {
        AuthorizationTime = authorizationTime;
    }

    public Date getExpirationTime() {
        return ExpirationTime;
    }

    public void setExpirationTime(Date expirationTime) {
        ExpirationTime = expirationTime;
    }

    public List<ApplicationEnvironment> getEnvironments() {
        return Environments;
    }

    public void setEnvironments(List<ApplicationEnvironment> environments) {
        Environments = environments;
    }

    public List<Setting> getSettings() {
        return Settings;
    }

    public void setSettings(List<Setting> settings) {
        Settings = settings;
    }
}
