/*
 * Client for the workflow REST endpoints: it downloads a zipped workflow database, starts
 * workflows, completes tasks by key and queries instance statuses. Each public call clears the
 * shared exception field, installs fresh success and fail listeners on the parent class, then
 * calls beginRequestAuth with a POST whose URL comes from the API preferences. The listeners write
 * their outcome into instance fields, which the caller reads right after beginRequestAuth returns,
 * throwing the stored exception if one was set. Because every call replaces the listeners and
 * overwrites these fields, one instance serves one request at a time.
 */
package br.evvotec.gisagri.utils.EvvotecHub;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import br.evvotec.gisagri.Exceptions.SerialNameException;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.interfaces.SyncCompleteWorkflowListener;
import br.evvotec.gisagri.interfaces.SyncStartWorkflowListener;
import br.evvotec.gisagri.models.Workflow.WorkflowItemEdicao;
import br.evvotec.gisagri.sync.auth.AbstractGisRestSecurity;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.HttpRequestParams;
import br.evvotec.gisagri.utils.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EvvotecHub extends AbstractGisRestSecurity {

    static final int TIME_OUT = 18000000;
    static final String NAMESPACE = "http://tempuri.org/";
    /**
     * Result array filled by the success listeners of startWorkflow and completeTaskByTaskKey and
     * returned by them.
     */
    Object[] objects;
    /**
     * Set by a fail listener or by a failed file read, and rethrown by the public method that
     * started the request.
     */
    Exception exception;
    /**
     * Downloaded archive bytes, written by the success listener of getWorkflowDatabase.
     */
    byte[] data;
    private SyncStartWorkflowListener syncStartWorkflowListener;
    private SyncCompleteWorkflowListener syncCompleteWorkflowListener;
    private List<WorkflowInstanceTask> workflowInstanceTasks;

    public void setSyncStartWorkflowListener(SyncStartWorkflowListener syncStartWorkflowListener) {
        this.syncStartWorkflowListener = syncStartWorkflowListener;
    }

    public void setSyncCompleteWorkflowListener(SyncCompleteWorkflowListener syncCompleteWorkflowListener) {
        this.syncCompleteWorkflowListener = syncCompleteWorkflowListener;
    }

    public byte[] getWorkflowDatabase(Context context, long maxVersion) throws Exception {
        return getWorkflowDatabase(context, maxVersion, new int[0]);
    }

    /**
     * Downloads the server-relative path returned by the sync call through the system
     * DownloadManager into download.zip and reads the whole file into memory. A read error is
     * stored in exception while an array of the file's size is still returned, so
     * getWorkflowDatabase throws instead of returning it.
     */
    private byte[] getWorkflowDatabaseViaAndroidNativeDownloadManager(Context context, String uriPath) {

        // Server paths may use backslashes; for example dir\db.zip becomes dir/db.zip before being
        // appended to the download base URL.
        uriPath = uriPath.replace("\\", "/");

        byte[] bytesData;

        File file;
        Uri uriFile;

        String url = PreferenceManager.URLs.DownloadFile + uriPath;

        uriFile = Uri.fromFile(FileManager.getDownloadManagerFile("download.zip"));

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(context.getString(R.string.buscando_info_workflow));
        request.setTitle(context.getString(R.string.buscando_info_workflow));

        // The refresh token stored in the user preferences travels as the Token header of the
        // download request.
        request.addRequestHeader("Token", PreferenceManager.getInstance().getUserPreferences("RefreshToken"));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDestinationUri(uriFile);

        String title = "Baixando banco de empresas";

        // The returned File is read immediately below, so this call must return only after the
        // download has finished.
        file = br.evvotec.gisagri.utils.DownloadManager.scheduleDownloadSync(request, context, "download.zip", title,
                br.evvotec.gisagri.models.File.Type.WORKFLOW);

        int size = (int) file.length();
        bytesData = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytesData, 0, bytesData.length);
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
            exception = e;
        }

        return bytesData;
    }

    /**
     * Collects the management codes of every offline unit, POSTs them to the SyncWorkflow URL and,
     * on success, downloads the archive whose path the server returns and hands back its bytes.
     */
    public byte[] getWorkflowDatabase(Context context, long maxVersion, int idsWorkflowMobile[]) throws Exception {
        String url;
        exception = null;

        // The success payload is cast to String and used as the relative path of the archive to
        // download.
        super.setOnSuccessListener((s, restResponse) -> data = getWorkflowDatabaseViaAndroidNativeDownloadManager(context, (String) s));

        super.setOnFailListener((s, restResponse) -> exception = new Exception(s));

        url = PreferenceManager.getInstance().getApiPreferences("SyncWorkflow");

        // Each offline preference is a unit id read with Integer.parseInt, so a non-numeric entry
        // throws NumberFormatException; the unit's codes are collected as strings.
        Set<String> set = PreferenceManager.getInstance().getOfflinePreferences();

        List<String> list = new ArrayList<>();
        for (String s : set) {
            int[] dcs = Database.TABLE_CFG_UNIDADE_GESTAO.getCds(Integer.parseInt(s));
            for (int i : dcs) {
                String value = String.valueOf(i);
                list.add(value);
            }
        }

        // List.toString forms the JSON array, e.g. codes 3 and 7 yield {"management.id": [3, 7]};
        // an empty offline set yields {"management.id": []}.
        String finalList = "{\"management.id\": " + list + "}";
        beginRequestAuth(new HttpRequestParams() {{
            setMethod("POST");
            setUri(url);
            setBody(finalList);
        }});

        if (exception != null)
            throw exception;

        return data;
    }

    /**
     * POSTs the workflow item JSON to the StartWorkflow URL and returns id, status and
     * identification, the last one null when empty.
     */
    public Object[] startWorkflow(String workflowItem) throws Exception {
        exception = null;
        super.setOnSuccessListener((s, restResponse) -> {
            JSONObject json = (JSONObject) s;
            String id = String.valueOf(json.get("Id"));
            String status = String.valueOf(json.get("Status"));
            String identification = String.valueOf(json.get("Identification"));

            // Each JSON value is turned into text; an empty Identification becomes null, e.g.
            // {"Id":5,"Status":"OK","Identification":""} gives {"5", "OK", null}.
            objects = new Object[]{id, status, TextUtils.isEmpty(identification) ? null : identification};
        });

        // The fail body is read as an Exception field whose value is itself a JSON string holding
        // Message, e.g. {"Exception":"{\"Message\":\"x\"}"} gives x. If either parse fails the
        // listener still receives an empty message, and the raw body becomes the thrown exception.
        super.setOnFailListener((s, restResponse) -> {
            String message = "";

            try {
                JSONObject jsonObject = new JSONObject(s);
                jsonObject = new JSONObject(jsonObject.getString("Exception"));
                message = jsonObject.getString("Message");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (syncStartWorkflowListener != null) {
                syncStartWorkflowListener.onFailSync(message);
            }

            exception = new Exception(s);
        });

        String url = PreferenceManager.getInstance().getApiPreferences("StartWorkflow");
        beginRequestAuth(new HttpRequestParams() {{
            setMethod("POST");
            setUri(url);
            setBody(workflowItem);
        }});

        if (exception != null)
            throw exception;

        return objects;
    }

    public Object[] completeTaskByTaskKey(String workflowItem, WorkflowItemEdicao workflowItemEdicao) throws Exception {
        exception = null;
        // Cleared so that a response other than true returns null rather than an earlier result.
        objects = null;
        super.setOnSuccessListener((s, restResponse) -> {
            // Only a payload equal to Boolean true counts as completed; the result then carries
            // the item's workflow identification.
            if(s.equals(true)) {
                objects = new Object[]{workflowItemEdicao.getWorkflowIdentification()};
            }
        });

        // Failure handling matches startWorkflow but notifies the complete-workflow listener.
        super.setOnFailListener((s, restResponse) -> {
            String message = "";

            try {
                JSONObject jsonObject = new JSONObject(s);
                jsonObject = new JSONObject(jsonObject.getString("Exception"));
                message = jsonObject.getString("Message");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (syncCompleteWorkflowListener != null) {
                syncCompleteWorkflowListener.onFailSync(message);
            }

            exception = new Exception(s);
        });

        String url = PreferenceManager.getInstance().getApiPreferences("CompleteTaskByTaskKey");
        beginRequestAuth(new HttpRequestParams() {{
            setMethod("POST");
            setUri(url);
            setBody(workflowItem);
        }});

        if (exception != null)
            throw exception;

        return objects;
    }

    /**
     * Sends {"ids":[...]}; for example ["a","b"] becomes {"ids":["a","b"]}. The response is parsed
     * into tasks. A failure is printed and thrown.
     */
    public List<WorkflowInstanceTask> getWorkflowInstancesTasksStatus(List<String> idWorkflowList) throws Exception {
        exception = null;
        // The TypeToken keeps the List element type, which erasure would otherwise drop, so Gson
        // builds WorkflowInstanceTask objects from the response text.
        super.setOnSuccessListener((s, restResponse) -> workflowInstanceTasks = new Gson().<List<WorkflowInstanceTask>>fromJson(s.toString(), new TypeToken<List<WorkflowInstanceTask>>() {
        }.getType()));

        super.setOnFailListener((s, restResponse) -> {
            System.out.print(s);
            exception = new Exception(s);
        });

        String url = PreferenceManager.getInstance().getApiPreferences("StatusWorkflow");

        HashMap<String, List<String>> listHashMap = new HashMap<>();
        listHashMap.put("ids", idWorkflowList);
        String list = new Gson().toJson(listHashMap);
        beginRequestAuth(new HttpRequestParams() {{
            setMethod("POST");
            setUri(url);
            setBody(list);
        }});

        if (exception != null)
            throw exception;

        return workflowInstanceTasks;
    }

    /**
     * Builds a device name from the telephony device id, or from Build.SERIAL when that id is
     * null, plus the suffix _GISAGRI, e.g. id 123 gives 123_GISAGRI; a missing telephony service
     * raises SerialNameException.
     */
    private static String getSerialName(Context context) throws SerialNameException
    {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager == null)
            throw new SerialNameException("Nao foi possivel identificar o dispositivo");
        if(telephonyManager.getDeviceId() == null)
            return Build.SERIAL + "_GISAGRI";
        return telephonyManager.getDeviceId() + "_GISAGRI";
    }
}
