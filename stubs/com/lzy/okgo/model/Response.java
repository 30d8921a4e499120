/* Replacement for the HTTP client OkGo's response, which isn't served here: it holds the body. */
package com.lzy.okgo.model;

public class Response<T> {

    private T body;

    public T body() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }
}
