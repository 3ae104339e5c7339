/*
 * Background task that fetches vector-layer data with a GET to the URL in its first parameter,
 * joins the response lines into one string and parses it with JSONHelper into a list of
 * VectorLayer. It uses the same 40_000 and 45_000 limits as the trap-details task. If the
 * connection check fails or any step throws, it returns null as the result given to onPostExecute.
 */
package com.example.davide.myapplication.model.asyncTask;

import android.os.AsyncTask;
import android.util.Log;

import com.example.davide.myapplication.model.helper.ConnectionHelper;
import com.example.davide.myapplication.model.helper.JSONHelper;
import com.example.davide.myapplication.model.objects.VectorLayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

public class VectorAsyncTask extends AsyncTask<String,Void,List<VectorLayer>> {
    @Override
    protected List<VectorLayer> doInBackground(String... params) {

        ConnectionHelper connectionHelper = null;
        BufferedReader br = null;
        List<VectorLayer> vectorLayer = null;

        try {
            connectionHelper = new ConnectionHelper(params[0]);
            connectionHelper.setConnection(40_000, 45_000, "GET");
            if (connectionHelper.checkConnection()) {

                // Get stream and prepare the reader
                br = new BufferedReader(new InputStreamReader(connectionHelper.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String input;
                while ((input = br.readLine()) != null)
                    stringBuilder.append(input);
                // Close the stream before parsing
                br.close();
                // The connection is released before parsing, so the parse step works only on the
                // string already in memory.
                connectionHelper.closeConnection();

                vectorLayer = JSONHelper.parseVectorLayer(stringBuilder.toString());
            }

        } catch (Exception e) {
            Log.d("DateAsyncTask", e.getMessage());
        } finally {
            try {
                br.close();
            } catch (Exception e) {
            }
            connectionHelper.closeConnection();
        }
        return vectorLayer;
    }
}
