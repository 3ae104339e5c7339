/*
 * Background task that downloads the available-date data with a POST request to the URL given as
 * its first parameter. It reads the whole response body into one string and parses it with
 * JSONHelper into an AvailableDate. That object, or null on any failure, is the result AsyncTask
 * hands to onPostExecute on the UI thread.
 */
package com.example.davide.myapplication.model.asyncTask;

import android.os.AsyncTask;
import android.util.Log;

import com.example.davide.myapplication.model.helper.ConnectionHelper;
import com.example.davide.myapplication.model.helper.JSONHelper;
import com.example.davide.myapplication.model.objects.AvailableDate;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AvailableDateAsyncTask extends AsyncTask<String, Void, AvailableDate> {
    @Override
    protected AvailableDate doInBackground(String... params) {
        ConnectionHelper connectionHelper = null;
        BufferedReader br = null;
        AvailableDate availableDate = null;

        try {

            connectionHelper = new ConnectionHelper(params[0]);
            connectionHelper.setConnection(5000, 5500, "POST");
            if (connectionHelper.checkConnection()) {
                // Get stream and prepare the reader
                br = new BufferedReader(new InputStreamReader(connectionHelper.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String input;
                // readLine strips line terminators, so the body is joined without newlines.
                while ((input = br.readLine()) != null)
                    stringBuilder.append(input);
                br.close();
                connectionHelper.closeConnection();
                availableDate = JSONHelper.parseAvailableDate(stringBuilder.toString());
            }

        } catch (Exception e) {
            Log.d("DateAsyncTask", e.getMessage());
        } finally {
            // This second close covers the paths that skipped the close above. When br was never
            // assigned, the call throws and the empty catch absorbs it.
            try {
                br.close();
            } catch (Exception e) {
            }
            connectionHelper.closeConnection();
        }
        return availableDate;
    }
}
