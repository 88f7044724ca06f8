package com.landavo.base.v5.asyctask;

import com.landavo.base.v5.global.AsyncTaskType;

/**
 * What a task reports to the screen that started it.
 */
public interface AsyncTaskCallback {

    void handleCallback(Object result, AsyncTaskType type, boolean hasError);

    void setErrorMsg(String message);
}
