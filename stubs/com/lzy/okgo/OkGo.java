/* Replacement for the HTTP client OkGo, which isn't served here: get(url) makes a GET request. */
package com.lzy.okgo;

import com.lzy.okgo.request.GetRequest;

public class OkGo {

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }
}
