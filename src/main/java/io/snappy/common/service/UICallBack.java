/*
 * Receives TaskRunner's lifecycle calls, which AsyncTask delivers on the UI thread.
 */
package io.snappy.common.service;

public interface UICallBack<T> {
    void onPostExecute(T result);
    void onPostError(ServerException error);
    void onPreExecute();

}
