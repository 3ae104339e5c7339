/*
 * Background task that fetches an image with a GET request to the URL in its first parameter and
 * decodes the response stream straight into a Bitmap, without reading it into a string first. It
 * returns null when the connection check fails or any exception occurs.
 */
package com.example.davide.myapplication.model.asyncTask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.example.davide.myapplication.model.helper.ConnectionHelper;

public class BitmapAsyncTask extends AsyncTask<String, Void, Bitmap> {


    @Override
    protected Bitmap doInBackground(String... url) {

        ConnectionHelper connectionHelper = null;
        try {
            connectionHelper = new ConnectionHelper(url[0]);
            connectionHelper.setConnection(100_000, 105_000, "GET");
            if (connectionHelper.checkConnection()) {
                Bitmap bitmap = BitmapFactory.decodeStream(connectionHelper.getInputStream());
                connectionHelper.closeConnection();
                return bitmap;
            }
        } catch (Exception e) {
            Log.d("BitmapAsyncTask", e.getMessage());
        } finally {
            connectionHelper.closeConnection();
        }
        return null;
    }

}
