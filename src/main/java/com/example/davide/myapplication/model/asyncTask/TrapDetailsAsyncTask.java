/*
 * Background task that loads the detail records for a trap with a GET to the URL in its first
 * parameter. It reads the response into a single string and parses it with JSONHelper into a list
 * of TrapDetails. The list is the task result passed to onPostExecute, and it stays null when the
 * connection check fails or anything in the try throws.
 */
package com.example.davide.myapplication.model.asyncTask;

import android.os.AsyncTask;
import android.util.Log;

import com.example.davide.myapplication.model.helper.ConnectionHelper;
import com.example.davide.myapplication.model.helper.JSONHelper;
import com.example.davide.myapplication.model.objects.TrapDetails;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TrapDetailsAsyncTask extends AsyncTask<String, Integer, ArrayList<TrapDetails>> {

    @Override
    protected ArrayList<TrapDetails> doInBackground(String... params) {

        ConnectionHelper connectionHelper = null;
        BufferedReader br = null;
        ArrayList<TrapDetails> details = null;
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
                connectionHelper.closeConnection();
                details = JSONHelper.parseTrapDetails(stringBuilder.toString());
                // This line is reached only when parsing returned without throwing, so it marks a
                // successful parse.
                Log.d("TrapDetails", "Post parse json");
            }

        } catch (Exception e) {
            Log.d("TrapDetailsAsyncTask", e.getMessage());
        } finally {
            try {
                // Second close for the early-exit paths. If br is still null, the resulting
                // exception is ignored.
                br.close();
            } catch (Exception e) {
            }
            connectionHelper.closeConnection();
        }
        return details;
    }
}
