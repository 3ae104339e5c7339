/*
 * Wraps one HttpURLConnection opened from a URL string. The constructor opens it, setConnection
 * sets timeouts and method and then connects, checkConnection reads the status, the two getters
 * expose the request and response streams, and closeConnection disconnects. Settings only take
 * effect before connecting, so setConnection must be the first call after construction.
 */
package com.example.davide.myapplication.model.helper;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helper for Connection--
 *
 */

public class ConnectionHelper {
    private HttpURLConnection connection;
    private URL url;

    /**
     * A malformed string throws from the URL constructor, and opening the connection here sends no
     * request yet.
     */
    public ConnectionHelper(String urlConnection) throws IOException {
        url = new URL(urlConnection);
        connection = (HttpURLConnection) url.openConnection();
    }

    public void setConnection (int readTimeout, int connTimeout, String method) throws IOException{
        connection.setReadTimeout(readTimeout);
        connection.setConnectTimeout(connTimeout);
        connection.setRequestMethod(method);
        connection.setDoInput(true);
        // Output is enabled only for exactly "POST", case included.
        connection.setDoOutput(method.equals("POST"));
        connection.connect();
    }

    public boolean checkConnection() throws IOException{
        // Any status other than 200, even another 2xx code, counts as failure, and its reason
        // phrase is logged.
        boolean out = true;
        // Check connection
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            Log.d("HTTP", connection.getResponseMessage());
            out = false;
        }

        return out;
    }

    public void closeConnection(){
        connection.disconnect();
    }

    public InputStream getInputStream() throws IOException{
        return connection.getInputStream();
    }

    public OutputStream getOutputStream(){
        OutputStream os = null;
        try {
            os = connection.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return os;
    }


}
