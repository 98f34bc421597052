package com.leiting.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.leiting.sdk.callback.Callable;
import com.leiting.sdk.callback.ILeiTingCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Stand-in for the publisher's SDK (sign-in, payment, ads and reports), which is not rebuilt:
 * every member logs its name and arguments (tag "LeitingSDK"); one that takes a callback answers
 * it once, at once, with a JSON text naming the call, its status and its arguments. Pay always
 * answers unpaid. The settings come from assets/leiting.properties of the app.
 */
public class LeitingSDK {

    private static final String TAG = "LeitingSDK";
    private static final LeitingSDK instance = new LeitingSDK();
    private Activity activity;

    public static void initSDK(Activity activity, ILeiTingCallback callback) {
        log("initSDK", activity, callback);
        instance.activity = activity;
    }

    public static LeitingSDK getInstance() {
        return instance;
    }

    private static void log(String call, Object... args) {
        Log.i(TAG, call + " " + Arrays.deepToString(args));
    }

    private static String answer(String call, String status, Object... args) {
        log(call, args);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("call", call);
        answer.put("args", Arrays.asList(args));
        answer.put("status", status);
        return new JSONObject(answer).toString();
    }

    private static void answer(ILeiTingCallback callback, String call, Object... args) {
        callback.onResult(call, answer(call, "ok", args));
    }

    public void login(ILeiTingCallback callback) {
        answer(callback, "login");
    }

    public void qqLogin(ILeiTingCallback callback) {
        answer(callback, "qqLogin");
    }

    public void wxLogin(ILeiTingCallback callback) {
        answer(callback, "wxLogin");
    }

    public void accountCenter(ILeiTingCallback callback) {
        answer(callback, "accountCenter");
    }

    public void switchAccount(ILeiTingCallback callback) {
        answer(callback, "switchAccount");
    }

    public void logout(ILeiTingCallback callback) {
        answer(callback, "logout");
    }

    public void helper(String roleLevel, String roleName, String zone, ILeiTingCallback callback) {
        answer(callback, "helper", roleLevel, roleName, zone);
    }

    public void helperUnLogin(ILeiTingCallback callback) {
        answer(callback, "helperUnLogin");
    }

    public void pay(String param, ILeiTingCallback callback) {
        callback.onResult("pay", answer("pay", "unpaid", param));
    }

    public void loginReport(String param, ILeiTingCallback callback) {
        answer(callback, "loginReport", param);
    }

    public void createRoleReport(String param, ILeiTingCallback callback) {
        answer(callback, "createRoleReport", param);
    }

    public void levelUpReport(String param, ILeiTingCallback callback) {
        answer(callback, "levelUpReport", param);
    }

    public void activate(ILeiTingCallback callback) {
        answer(callback, "activate");
    }

    public void quit(ILeiTingCallback callback) {
        answer(callback, "quit");
    }

    public void showHelpPage() {
        log("showHelpPage");
    }

    public void start(String plugName, Callable<Object> callback, String json) {
        callback.call(answer("start", "ok", plugName, json));
    }

    public void getChannelExtInfo(String tag, String json, Callable<String> callback) {
        callback.call(answer("getChannelExtInfo", "no products", tag, json));
    }

    public void connect(String json, Callable<Integer> callback) {
        log("connect", json);
        callback.call(1);
    }

    public void disconnect(String json, Callable<Integer> callback) {
        log("disconnect", json);
        callback.call(0);
    }

    public void eventReport(String plugName, String key, String value) {
        log("eventReport", plugName, key, value);
    }

    public String getDeviceInfo() {
        log("getDeviceInfo");
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    public String getPropertiesValue(String key) {
        log("getPropertiesValue", key);
        Properties properties = new Properties();
        try (InputStream in = activity.getAssets().open("leiting.properties")) {
            properties.load(in);
        } catch (IOException e) {
            Log.e(TAG, "leiting.properties", e);
        }
        return properties.getProperty(key);
    }

    public void onStart() {
        log("onStart");
    }

    public void onResume() {
        log("onResume");
    }

    public void onPause() {
        log("onPause");
    }

    public void onStop() {
        log("onStop");
    }

    public void onRestart() {
        log("onRestart");
    }

    public void onDestroy() {
        log("onDestroy");
    }

    public void onNewIntent(Intent intent) {
        log("onNewIntent", intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult", requestCode, resultCode, data);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        log("onConfigurationChanged", newConfig);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("onRequestPermissionsResult", requestCode, permissions, grantResults);
    }
}
