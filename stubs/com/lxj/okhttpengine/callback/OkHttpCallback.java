// Stand-in for the unserved com.lxj.okhttpengine library: the result of a request, on the main thread.
package com.lxj.okhttpengine.callback;

import java.io.IOException;

public interface OkHttpCallback<T> {
    void onSuccess(T result);

    void onFail(IOException e);
}
