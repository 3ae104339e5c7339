/*
 * Sends a form-encoded POST to the URL in params[0] on the AsyncTask background thread and turns
 * the reply into an InfoGeoPoint with JSONHelper. The body is written and the output closed before
 * checkConnection runs, and the reply is read only when that check passes. The reader and the
 * connection are closed again in finally, whatever happened in the try block.
 */
package com.example.davide.myapplication.model.asyncTask;

import android.os.AsyncTask;
import android.util.Log;

import com.example.davide.myapplication.model.helper.ConnectionHelper;
import com.example.davide.myapplication.model.helper.JSONHelper;
import com.example.davide.myapplication.model.objects.InfoGeoPoint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * POSTs the parameters given at construction, form-encoded, to params[0] and parses the answer.
 * Returns null on a failed connection check or any exception.
 */
public class InfoGeoPointAsyncTask extends AsyncTask<String, Void, InfoGeoPoint> {
    /**
     * Form fields to send; the map is iterated once per run, in HashMap order, so the order of
     * fields in the body isn't fixed.
     */
    private HashMap<String, String> postDataParams;

    public InfoGeoPointAsyncTask(HashMap<String, String> postDataParams) {
        this.postDataParams = postDataParams;
    }

    @Override
    protected InfoGeoPoint doInBackground(String... params) {

        ConnectionHelper connectionHelper = null;
        BufferedReader br = null;
        InfoGeoPoint infoGeoPoint = null;
        try {
            connectionHelper = new ConnectionHelper(params[0]);
            connectionHelper.setConnection(40_000, 45_000, "POST");

            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String, String> param : postDataParams.entrySet()) {
                if (postData.length() > 0)
                    postData.append("&");
                // Keys and values are URL-encoded as UTF-8 and joined with &, so {lat=44.1,
                // lon=12.2} becomes lat=44.1&lon=12.2, and a space becomes +.
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            OutputStream os = connectionHelper.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData.toString());
            writer.flush();
            writer.close();
            os.close();

            if (connectionHelper.checkConnection()) {

                // Get stream and prepare the reader
                br = new BufferedReader(new InputStreamReader(connectionHelper.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String input;
                // readLine strips line breaks, so a multi-line JSON reply is joined into one
                // string before parsing.
                while ((input = br.readLine()) != null)
                    stringBuilder.append(input);
                // Close the stream before parsing
                br.close();
                connectionHelper.closeConnection();
                infoGeoPoint = JSONHelper.parseInfoGeoPoint(stringBuilder.toString());
            }

        } catch (Exception e) {
            Log.d("InfoGeoPointAsyncTask", e.getMessage());
        } finally {
            try {
                br.close();
            } catch (Exception e) {
            }
            connectionHelper.closeConnection();
        }
        // Null unless the check passed, reading raised nothing and JSONHelper returned an object.
        return infoGeoPoint;
    }
}
