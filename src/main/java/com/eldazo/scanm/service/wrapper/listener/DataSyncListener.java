/*
 * Callback set that download and sync tasks report to, such as DownloadAsyncListener.
 */
package com.eldazo.scanm.service.wrapper.listener;

/** Progress and outcome of a data sync or a download. */
public interface DataSyncListener {
    void downloadProgress(int progression);

    void onSuccess();

    void onFail();

    void onFinish();
}
