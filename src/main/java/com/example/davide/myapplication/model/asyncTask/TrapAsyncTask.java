/*
 * Background task that requests trap data with a GET to the URL in its first parameter, collects
 * the whole response into one string and parses it with JSONHelper into a Trap array. Any
 * exception, or a failed connection check, leaves the result null, and that null reaches
 * onPostExecute as the task's result.
 */
package com.example.davide.myapplication.model.asyncTask;

import android.os.AsyncTask;
import android.util.Log;

import com.example.davide.myapplication.model.helper.ConnectionHelper;
import com.example.davide.myapplication.model.helper.JSONHelper;
import com.example.davide.myapplication.model.objects.Trap;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class TrapAsyncTask extends AsyncTask<String, Void, Trap[]> {
    @Override
    protected Trap[] doInBackground(String... params) {

        ConnectionHelper connectionHelper = null;
        BufferedReader br = null;
        Trap[] traps = null;
        try {
            connectionHelper = new ConnectionHelper(params[0]);
            connectionHelper.setConnection(50_000, 55_000, "GET");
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
                traps = JSONHelper.parseTraps(stringBuilder.toString());
            }

        } catch (Exception e) {
            Log.d("TrapsAsyncTask", e.getMessage());
        } finally {
            try {
                // This repeats the close for paths that never reached it. A null reader throws
                // here, and the empty catch swallows the exception.
                br.close();
            } catch (Exception e) {
            }
            connectionHelper.closeConnection();
        }
        // The value is null when the request or the parse failed, and the parsed array otherwise.
        return traps;
    }
}
