/*
 * Wraps a single HttpURLConnection to one URL. The constructor creates it, setConnection
 * configures it and connects, and then checkConnection, the stream getters and closeConnection all
 * act on that same object. The method, timeouts and output flag must be set before connect(),
 * because HttpURLConnection rejects those changes once connected.
 */
package com.example.davide.myapplication;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionHelper
{
    private URL url;
    private HttpURLConnection connection;

    public ConnectionHelper(String url) throws IOException
    {
        this.url = new URL(url);
        // openConnection only builds the connection object; no request is sent until connect(), a
        // stream getter or getResponseCode runs.
        connection = (HttpURLConnection) this.url.openConnection();
    }

    public void setConnection(int timeRead, int timeConnect, String requestMethod) throws IOException
    {
        connection.setReadTimeout(timeRead);
        connection.setConnectTimeout(timeConnect);
        connection.setRequestMethod(requestMethod);
        connection.setDoInput(true);
        // Output is enabled only for an exact, case-sensitive "POST", so getOutputStream fails for
        // any other method.
        connection.setDoOutput(requestMethod.equals("POST"));
        connection.connect();
    }

    public boolean checkConnection() throws IOException
    {
        // getResponseCode blocks until a status arrives; any status except 200, including 201 or
        // 204, is logged and reported as false.
        if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
            Log.d("HTTP", connection.getResponseMessage());
            return false;
        }
        return true;
    }

    public void closeConnection()
    {
        connection.disconnect();
    }

    public OutputStream getOutputStream()
    {
        // On IOException the trace is printed and null is returned instead of throwing, so the
        // result may be null.
        OutputStream outputStream = null;
        try
        {
            outputStream = connection.getOutputStream();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return outputStream;
    }

    public InputStream getInputStream() throws IOException
    {
        return connection.getInputStream();
    }
}
