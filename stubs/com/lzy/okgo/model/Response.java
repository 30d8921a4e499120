/* Replacement for the HTTP client OkGo's response, which isn't served here: a holds the body. */
package com.lzy.okgo.model;

public class Response<T> {

    public T a;
}
