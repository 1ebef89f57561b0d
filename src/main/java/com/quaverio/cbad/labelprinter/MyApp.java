package com.quaverio.cbad.labelprinter;

import android.app.Application;
import android.content.Context;

import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * The Application: it holds the one SharedObject, the application context and the cookie manager
 * that every HTTP request of the app goes through (installed as the default cookie handler).
 */
public class MyApp extends Application {
    private static Context appContext;
    private static SharedObject sharedObject;
    private static CookieManager cookieManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        sharedObject = new SharedObject();
        cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
    }

    public static SharedObject SharedObject() {
        return sharedObject;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static CookieManager getCookieManager() {
        return cookieManager;
    }

    public static void clearCookieManager() {
        cookieManager.getCookieStore().removeAll();
    }
}
