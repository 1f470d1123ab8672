/*
 * Downloads one URL on the AsyncTask background thread and hands the buffered response body to the
 * callback, or null on a non-200 status, a missing body or any exception. The callback runs on
 * that background thread and must finish reading the stream before it returns, because the
 * response is closed in the finally block right afterwards.
 */
package com.pelmeria.playlivesync;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpAsyncGetTask extends AsyncTask<String, Void, Void> {
    private final Callback<InputStream> callback;

    /**
     * One client instance is shared by every task, so all downloads share its connection pool.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();


    public HttpAsyncGetTask(Callback<InputStream> callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... params) {
        Response response = null;

        try {
            String url = params[0];

            Log.i("UpdaterTask", "Start downloading blob " + url);

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            response = httpClient.newCall(request).execute();

            if(response.code() != 200) {
                Exception err = new Exception("Status code: " + response.code());
                Log.e("UpdaterTask", "An error occurred while downloading blob " + url, err);

                callback.onEvent(null);
                return null;
            }

            ResponseBody body = response.body();

            if(body == null) {
                Exception err = new Exception("Empty response body");
                Log.e("UpdaterTask", "An error occurred while downloading blob " + url, err);

                callback.onEvent(null);
                return null;
            }

            InputStream inputStream = new BufferedInputStream(body.byteStream());
            callback.onEvent(inputStream);
        } catch (Exception e) {
            Log.e("UpdaterTask", "An error occurred while downloading the file from CDN", e);
            callback.onEvent(null);
        } finally {
            try {
                if(response != null) {
                    response.close();
                }
            } catch (Exception e) {
                Log.e("UpdaterTask", "An error occurred while downloading the file from CDN", e);
                // If closing throws, the callback receives null even when it was already called
                // earlier in this run.
                callback.onEvent(null);
            }
        }

        return null;
    }
}
