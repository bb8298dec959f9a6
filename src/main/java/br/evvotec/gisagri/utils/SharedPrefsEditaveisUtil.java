/*
 * Keeps the editing-layer user and password in environment preferences and swaps them between a
 * stored online-account pair and a backup of the previous pair. Call setAgolLoggedUser before
 * applyAgolLoggedUserInEditaveisVariables, which backs up EDIT_USER and EDIT_PWD and then
 * overwrites them. recoverEditaveisVariablesFomBackup later restores the backup.
 */
package br.evvotec.gisagri.utils;

public class SharedPrefsEditaveisUtil {

    public static void setAgolLoggedUser(String user, String password){
        PreferenceManager.getInstance().setEnvironmentPreference("EDIT_USER_AGOL", user);
        PreferenceManager.getInstance().setEnvironmentPreference("EDIT_PWD_AGOL", password);
    }

    public static void setLoggedUser(String user){
        PreferenceManager.getInstance().setEnvironmentPreference("LOGGED_USER", user);
    }

    public static String getLoggedUser(){
        return PreferenceManager.getInstance().getEnvironmentPreference("LOGGED_USER");
    }

    /**
     * The backup must run before the overwrite; otherwise EDIT_USER and EDIT_PWD would already
     * hold the online account and the original pair would be lost.
     */
    public static void applyAgolLoggedUserInEditaveisVariables(){
        backupDefaultUser();
        String user = PreferenceManager.getInstance().getEnvironmentPreference("EDIT_USER_AGOL");
        String password = PreferenceManager.getInstance().getEnvironmentPreference("EDIT_PWD_AGOL");

        PreferenceManager.getInstance().setEnvironmentPreference("EDIT_USER", user);
        PreferenceManager.getInstance().setEnvironmentPreference("EDIT_PWD", password);
    }

    public static void recoverEditaveisVariablesFomBackup(){
        String backupUser = PreferenceManager.getInstance().getEnvironmentPreference("EDIT_USER_BACKUP") ;
        String backupPassword = PreferenceManager.getInstance().getEnvironmentPreference("EDIT_PWD_BACKUP");

        // Restores whatever backup exists. If no backup was ever made, the backup keys' current
        // values are written back as they are.
        PreferenceManager.getInstance().setEnvironmentPreference("EDIT_USER", backupUser);
        PreferenceManager.getInstance().setEnvironmentPreference("EDIT_PWD", backupPassword);
    }

    private static void backupDefaultUser(){
        String agolUSer = PreferenceManager.getInstance().getEnvironmentPreference("EDIT_USER_AGOL");
        String currentUSer = PreferenceManager.getInstance().getEnvironmentPreference("EDIT_USER");
        String currentPassword = PreferenceManager.getInstance().getEnvironmentPreference("EDIT_PWD");


        // The comparison ignores case. Skipping the backup when the online user is already current
        // means a second apply call cannot replace the saved original pair with the online
        // account.
        if(!agolUSer.equalsIgnoreCase(currentUSer)){
            //is a diferent user, backup current user before!
            PreferenceManager.getInstance().setEnvironmentPreference("EDIT_USER_BACKUP", currentUSer);
            PreferenceManager.getInstance().setEnvironmentPreference("EDIT_PWD_BACKUP", currentPassword);
        }
    }

    public static void setCredentialJson(String credential){
        PreferenceManager.getInstance().setEnvironmentPreference("EDOT_CREDENTIAL_AGOL_JSON" ,credential);
    }

    public static String getCredentialJson(){
       return  PreferenceManager.getInstance().getEnvironmentPreference("EDOT_CREDENTIAL_AGOL_JSON");
    }

    public static boolean isInternalAuth(){
        String authInEditaveis = PreferenceManager.getInstance().getEnvironmentPreference("AUT_INTERNA_EDITAVEIS");

        // Only the value "true", in any letter case such as "TRUE", enables internal
        // authentication; any other value returns false.
        if(authInEditaveis.equalsIgnoreCase("true")){
            return true;
        }

        return false;
    }
}
