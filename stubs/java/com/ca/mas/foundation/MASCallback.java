// Stand-in for the mobile API gateway SDK, written for this project (see README): callback of a request.
package com.ca.mas.foundation;

import android.os.Handler;

public abstract class MASCallback<T> {

    /** The handler whose thread gets the result; null means the main thread. */
    public Handler getHandler() {
        return null;
    }

    public abstract void onSuccess(T result);

    public abstract void onError(Throwable e);
}
