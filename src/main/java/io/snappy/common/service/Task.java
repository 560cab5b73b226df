/*
 * Unit of work run off the UI thread; its result or ServerException is passed back through
 * TaskRunner.
 */
package io.snappy.common.service;

public interface Task<T, V> {
    public V doInBackground( T[] params) throws ServerException;
}
