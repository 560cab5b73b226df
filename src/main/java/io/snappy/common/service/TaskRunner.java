/*
 * Runs a Task on an AsyncTask and routes the outcome to a UICallBack. onPreExecute runs first, the
 * task runs in the background, and then onPostExecute gets the result or onPostError gets a
 * ServerException. A 401 with code USR_ERR_0030 and a Context is intercepted instead: it shows a
 * non-cancellable dialog whose OK button asks the application to return to login, and the callback
 * receives neither method.
 */
package io.snappy.common.service;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import io.snappy.common.R;
import io.snappy.common.app.SnappyBaseApplication;

import javax.net.ssl.HttpsURLConnection;

public class TaskRunner<T, V> {
    private Task<T, V> mTask;
    private UICallBack<V> mCallBack;

    public TaskRunner(Task task, UICallBack<V> callBack) {
        this.mTask = task;
        this.mCallBack = callBack;
    }


    public void execute(final T[] params) {
        AsyncTask asyncTask = new AsyncTask<T, Object, Object>() {
            @Override
            protected void onPreExecute() {
                mCallBack.onPreExecute();
            }

            @Override
            protected Object doInBackground(T[] params) {
                try {
                    // Only ServerException is caught and returned as a value, so both outcomes
                    // travel through a single Object.
                    return mTask.doInBackground(params);
                } catch (ServerException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // instanceof tells the two outcomes apart. A null result is not a ServerException,
                // so it reaches onPostExecute as null.
                if (result instanceof ServerException) {
                    ServerException error = ((ServerException) result);
                    Log.e("TaskRunner", error.getErrorMessage() != null ? error.getErrorMessage() : "Error");
                    if (isInvalidUserException(error)) {
                        ShowForceUserLoginDialog(error);
                    } else {
                        mCallBack.onPostError(error);
                    }
                } else {
                    mCallBack.onPostExecute((V)result);
                }
            }
        };

        asyncTask.execute(params);

    }

    private boolean isInvalidUserException(ServerException ex) {

        // All three must hold: status 401, code USR_ERR_0030, and a Context to build the dialog
        // from. Any other error goes to onPostError.
        return ex.getStatusCode() == HttpsURLConnection.HTTP_UNAUTHORIZED && "USR_ERR_0030".equals(ex.getErrorCode()) && ex.getContext() != null;
    }

    private void ShowForceUserLoginDialog(ServerException exception) {
        final Context context = exception.getContext();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(exception.getContext());
        dialogBuilder
                .setTitle(context.getString(R.string.error))
                .setMessage(exception.getErrorMessage())
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Returns to login only when the application is a SnappyBaseApplication;
                        // otherwise the button just closes the dialog.
                        if (context.getApplicationContext() instanceof SnappyBaseApplication) {
                            ((SnappyBaseApplication) context.getApplicationContext()).handleReturnToLogin(context);
                        }
                    }
                });

        dialogBuilder.show();
    }


}
