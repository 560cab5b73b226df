/*
 * Declares one method, doInBackground, that returns a boolean result.
 */
package io.snappy.common.service.print.xprinter;

public interface BackgroundInit {

    boolean doInBackground();
}
