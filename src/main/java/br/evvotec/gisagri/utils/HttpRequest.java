/*
 * Sends one blocking HTTP request described by HttpRequestParams and returns the whole response
 * body as text. Headers are applied first, and the method then decides whether a JSON body is
 * written. Reading the input stream waits for the reply.
 */
package br.evvotec.gisagri.utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.Map;

public class HttpRequest {

    public HttpRequest(){}

    public String httpRequest(HttpRequestParams httpRequestParams) throws IOException
    {
        URL dataURL = null;
        HttpURLConnection connection = null;
        dataURL = new URL(httpRequestParams.getUri());
        connection = (HttpURLConnection) dataURL.openConnection();

        // Caller headers are set first, so for POST and PUT the JSON Accept and Content-type
        // values replace any caller values under those names.
        if(httpRequestParams.getHeaders() != null && httpRequestParams.getHeaders().size() > 0) {
            for (Map.Entry<String, String> entry : httpRequestParams.getHeaders().entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        // A null method throws NullPointerException. GET, and any method matching no case, goes
        // out as the connection's default GET.
        switch (httpRequestParams.getMethod()) {
            case "PUT":
                connection.setRequestMethod("PUT");
                // PUT sends its body the same way as POST
            case "POST":
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-type", "application/json");
                // The check runs before any output is opened, so an empty body fails without
                // sending anything.
                if(httpRequestParams.getBody() == null || httpRequestParams.getBody().equals(""))
                    throw new InvalidParameterException("Post method requires a valid body");
                connection.setDoOutput(true);
                // A chunk length of 0 makes HttpURLConnection use its default chunk size.
                connection.setChunkedStreamingMode(0);

                OutputStream outputPost = new BufferedOutputStream(connection.getOutputStream());
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputPost, "UTF-8");
                BufferedWriter writer = new BufferedWriter(outputStreamWriter);
                writer.write(httpRequestParams.getBody());
                writer.flush();
                writer.close();
                outputStreamWriter.close();
                outputPost.close();
                break;
            case "DELETE":
                connection.setRequestMethod("DELETE");
                break;
            case "GET":
                break;
        }

        InputStream in = connection.getInputStream();

        InputStreamReader inputStreamReader = new InputStreamReader(in);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuffer buffer = new StringBuffer();
        String line = "";

        // readLine drops line breaks, so a multi-line reply comes back joined into one line.
        while ((line = bufferedReader.readLine()) != null) {
            buffer.append(line);
        }

        bufferedReader.close();
        inputStreamReader.close();
        in.close();

        return buffer.toString();
    }
}
