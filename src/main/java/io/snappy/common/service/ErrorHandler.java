package io.snappy.common.service;

import android.os.Build;
import android.os.StrictMode;

import com.google.gson.Gson;

import io.snappy.common.app.SnappyBaseApplication;
import io.snappy.common.model.CrashReport;
import io.snappy.common.util.HttpUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class ErrorHandler {

    public static void report(SnappyBaseApplication context) {
        // allow network access on this thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        CrashReport crashReport = extractLog(context);

        byte[] data = new byte[0];
        if (crashReport != null) {
            try {
                data = new Gson().toJson(crashReport).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            try {
                HttpUtils.post(context, "/system/crashreport/", null, null, data, Boolean.class);
            } catch (ServerException ex) {
                // ignore in here we just try our best to post - if we can't that's OK we can't do anything about it
            }
        }

        // kill the app
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    private static final int MAX_LOG_SIZE = 10000;

    private static CrashReport extractLog(SnappyBaseApplication context) {
        StringBuilder log = new StringBuilder();

        Process process = null;
        InputStreamReader reader = null;
        CrashReport crashReport = CrashReport.newBuilder();
        // not logged in = no crash logs, so logcat isn't started either
        if (context.getStore() == null) {
            return null;
        }
        try {
            try {
                process = Runtime.getRuntime().exec("logcat -d -v time");
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            reader = new InputStreamReader(process.getInputStream());

            // set the App info
            crashReport.setAppName(context.getAppName())
                    .setDeviceModel(context.getModel())
                    .setAppVersion(context.getVersion())
                    .setOsType("Android")
                    .setOsVersion(Build.VERSION.SDK_INT + "");

            crashReport.setUserId(context.getUser_2() != null ? context.getUser_2().getUserId() : "")
                    .setStoreId(context.getStore().getStoreId());

            char[] buffer = new char[MAX_LOG_SIZE];
            while (true) {
                int n = reader.read(buffer, 0, MAX_LOG_SIZE);
                if (n == -1) {
                    break;
                }
                log.append(buffer, 0, n);
            }
            reader.close();

        } catch (IOException e) {
            // On any error, we create a dummy log about the error
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e2) {
                    // do nothing
                }
            }

            return crashReport.setStackTrace("Failed: Generate log report failed, can't read log from logcat !!!!");
        }

        // we only care about the last 10K characters
        return crashReport.setStackTrace(log.substring(Math.max(0, log.length() - MAX_LOG_SIZE), log.length()));
    }
}
