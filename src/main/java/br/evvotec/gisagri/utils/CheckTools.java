/*
 * Reads feature switches from environment preferences: a tool counts as enabled only when its key
 * holds exactly "S", and the main tool and the multi-client flag are returned as read.
 */
package br.evvotec.gisagri.utils;

public class CheckTools {

    //Verifica se a ferramenta está liberada para o cliente
    public static boolean hasTravelModesTool() {
        return checkTool("GISAGRI_TRAVEL_MODES_TOOL");
    }

    public static boolean hasWorkflowTool() {
        return checkTool("GISAGRI_WORKFLOW_TOOL");
    }

    public static String getMainTool() {
        return PreferenceManager.getInstance().getEnvironmentPreference("GISAGRI_MAIN_TOOL");
    }

    /**
     * A null value or any other text, such as "s" or "N", counts as disabled.
     */
    private static boolean checkTool(String tool) {
        return "S".equals(PreferenceManager.getInstance().getEnvironmentPreference(tool));
    }

    public static boolean isMulticlient() {
        return PreferenceManager.getInstance().isMultiClient();
    }

}
