/*
 * Builds the mobile sync requests (update check, metadata, metadata edits, map list, map info,
 * download size and occurrence upload) and runs them through the parent's authenticated flow, so
 * results arrive only through listeners. Most methods first install the default
 * invalid-credentials handler, which returns the user to the splash screen. checkForUpdates and
 * listMapsToDownload keep whatever handler the caller set.
 */
package br.evvotec.gisagri.sync.auth;

import br.evvotec.gisagri.utils.HttpRequestParams;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.util.List;

import org.json.JSONObject;

public class GisagriMobile extends AbstractGisRestSecurity {
    public void checkForUpdates() {
        beginRequestAuth(new HttpRequestParams() {{
            setMethod("GET");
            setUri(PreferenceManager.URLs.CheckForUpdates);
        }});
    }

    public void syncMetadata() {
        HttpRequestParams httpRequestParams;
        httpRequestParams = new HttpRequestParams() {{
            setMethod("GET");
            setUri(PreferenceManager.URLs.SyncMetadata);
        }};

        initiateDefaultOnInvalidCredentialsListener();

        beginRequestAuth(httpRequestParams);
    }

    public void syncMetadataEdits() {
        HttpRequestParams httpRequestParams;
        httpRequestParams = new HttpRequestParams() {{
            setMethod("GET");
            setUri(PreferenceManager.URLs.SyncMetadataEdit);
        }};

        initiateDefaultOnInvalidCredentialsListener();

        beginRequestAuth(httpRequestParams);
    }

    public void listMapsToDownload() {
        beginRequestAuth(new HttpRequestParams().setMethod("GET").setUri(PreferenceManager.URLs.ListMapsToDownload));
    }

    public void downloadMapInfo(String mapId) {
        // DownloadMapInfo is a format pattern, and mapId fills its placeholder.
        String uri = String.format(PreferenceManager.URLs.DownloadMapInfo.toString(), mapId);
        HttpRequestParams httpRequestParams;
        httpRequestParams = new HttpRequestParams()
                .setMethod("GET")
                .setUri(uri);

        initiateDefaultOnInvalidCredentialsListener();

        beginRequestAuth(httpRequestParams);
    }

    public void getDownloadSize() {
        HttpRequestParams httpRequestParams;
        httpRequestParams = new HttpRequestParams()
                .setMethod("GET")
                .setUri(PreferenceManager.URLs.GetDownloadSize.toString());

        initiateDefaultOnInvalidCredentialsListener();

        beginRequestAuth(httpRequestParams);
    }

    /**
     * Sends one POST per occurrence in list order, and the listener index equals the list
     * position. An invalid-credentials result stops the uploads that remain.
     */
    public void uploadOcorrencias(List<JSONObject> ocorrencias) throws Exception {
        HttpRequestParams[] paramsArrays = new HttpRequestParams[ocorrencias.size()];

        for (int i = 0; i < ocorrencias.size(); i++) {
            if (ocorrencias.get(i) != null) {
                paramsArrays[i] = new HttpRequestParams()
                        .setMethod("POST")
                        .setUri(PreferenceManager.URLs.UrlSyncUpEventoAuth.toString())
                        .setBody(ocorrencias.get(i).toString());
            }
        }
        initiateDefaultOnInvalidCredentialsListener();

        beginRequestAuth(paramsArrays);
    }
}
