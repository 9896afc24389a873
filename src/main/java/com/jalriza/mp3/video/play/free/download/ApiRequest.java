package com.jalriza.mp3.video.play.free.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.jalriza.mp3.video.play.free.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET made at once on the calling thread, so it must not run on the main thread. The body is
 * kept only for a 200 response.
 */
public class ApiRequest {

    private String responseBody;

    public ApiRequest(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any other status, or an IOException, leaves responseBody null, so hasResponse
            // returns false.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
                // Decoded as UTF-8 whatever charset the response names.
                responseBody = out.toString("UTF-8");
            }
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean hasResponse() {
        return responseBody != null;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Toasts that the server cannot be reached; a working connection needs no word.
     */
    public static void showConnectionStatus(Context context, boolean connected) {
        if (!connected) {
            Toast.makeText(context, R.string.error_connecting_to_server, Toast.LENGTH_SHORT).show();
        }
    }
}
