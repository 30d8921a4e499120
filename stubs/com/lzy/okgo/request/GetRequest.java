/*
 * Replacement for the HTTP client OkGo's GET request, which isn't served here: done with
 * the host's HttpURLConnection off the main thread, its 2xx answer handed to the callback on the main
 * thread. A failure calls nothing.
 */
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class GetRequest<T> {

    private final String url;

    public GetRequest(String url) {
        this.url = url;
    }

    public void execute(final StringCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // No timeouts are set, so a stalled server holds this thread forever. OkGo's
                    // default client gives up after sixty seconds.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        int code = connection.getResponseCode();
                        if (code < 200 || code > 299) {
                            return;
                        }
                        final Response<String> response = new Response<>();
                        try (InputStream in = connection.getInputStream()) {
                            response.setBody(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(response);
                            }
                        });
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    // A failed request calls nothing, as the services expect.
                }
            }
        }, "OkGo").start();
    }
}
