/* Replacement for the HTTP client OkGo's string callback, which isn't served here. */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class StringCallback {

    /** Called on the main thread with a 2xx answer's body text. */
    public abstract void onSuccess(Response<String> response);
}
