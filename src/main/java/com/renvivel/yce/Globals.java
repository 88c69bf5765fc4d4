/*
 * The Application: sets the one application-context holder, tracks the top activity, and sets up
 * the file logger that every log line also reaches (MiscUtilsPlugin flushes it), and hands the app's
 * push handler to NotificationReactor.
 */
package com.renvivel.yce;

import android.app.Application;
import android.content.Context;

import java.io.File;

import app.device.ActivityTracker;
import base.AppContextHolder;
import com.pf.common.utility.Logger;
import net.bradatia.notification_reactor.NotificationReactor;

public class Globals extends Application {
    public static Globals instance;
    private static Logger.StreamPrinter fileLogger;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppContextHolder.set(this);
        ActivityTracker.register(this);
        File logDir = new File(getCacheDir(), "PFLog" + File.separator + "Android");
        logDir.mkdirs();
        fileLogger = Logger.StreamPrinter.forFile(new File(logDir, "app.log"));
        Logger.addPrinter(fileLogger);
        NotificationReactor.initialize(this, new PushNotificationHandler());
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    public static Logger.StreamPrinter getFileLogger() {
        return fileLogger;
    }
}
