/*
 * Checks, under Robolectric, what MainActivity passes to the LeitingSDK class and what it sends to
 * Unity, reading both from the Android log under the tags LeitingSDK and Unity. Each test launches
 * the activity through launch with a chosen set of granted permissions. It then calls public
 * methods as the game would and asserts on log text, toasts, started intents and the static Imei
 * and Write fields. resetDevice runs before every test and clears the static state that would
 * otherwise carry from one test's activity into the next.
 */
package com.pelritro.fog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.FtFeature;

import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Permission names as the requests carry them, compared with the names each request lists.
     */
    private static final String PHONE = "android.permission.READ_PHONE_STATE";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * The identifier the telephony shadow reports; the defaults are expected to carry it back as
     * imei.
     */
    private static final String IMEI = "860000000000001";

    /**
     * Robolectric's application; permission grants and package-manager entries made on it are what
     * the activity sees.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Kept so lifecycleReachesSdk can drive the later lifecycle steps; each launch replaces it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void resetDevice() {
        // Imei and Write are static in MainActivity, so without this reset a value read or granted
        // in one test would leak into the next.
        ReflectionHelpers.setStaticField(MainActivity.class, "Imei", "");
        ReflectionHelpers.setStaticField(MainActivity.class, "Write", 0);
        // Also static; zero matches no mask, since isFeatureSupport tests features & mask.
        FtFeature.features = 0;
        // Restored every time because a test sets the identifier to null.
        shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    /**
     * Grants are made before setup so that checks run while the activity is created and resumed
     * already see them; with no arguments nothing is granted.
     */
    private MainActivity launch(String... granted) {
        shadowOf(application).grantPermissions(granted);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Joins every message logged under one tag with newlines, so a test can check that two
     * messages came one right after the other, as the Connect check does.
     */
    private static String log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void startInitialisesSdkAndRequestsBothPermissions() {
        // Nothing is granted, so the activity is expected to ask for the phone permission first.
        MainActivity activity = launch();

        assertEquals("com.pelritro.fog", activity.getPackageName());
        assertTrue(log("LeitingSDK").contains("initSDK [" + activity));
        // Robolectric records a permission request as an activity started for result, whose names
        // extra lists what was asked.
        String[] asked = shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(PHONE, asked[0]);
        assertEquals(PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Storage is asked for once the phone dialog has answered, under its own request code.
        activity.onRequestPermissionsResult(0, new String[]{PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        // The storage request is expected only after the phone answer, under request code 1, the
        // code whose grant sets Write in permissionResultsReadImeiAndSetWriteEachByItsOwnCode.
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void defaultsComeFromSdkSettingsImeiAndBuild() throws Exception {
        // Both permissions are granted before launch, so the identifier can be read and the
        // defaults are complete.
        JSONObject defaults = new JSONObject(launch(PHONE, STORAGE).GetDefValue());

        // The channel number and game name are expected to be the values of the SDK's settings.
        assertEquals("110001", defaults.getString("channelNo"));
        assertEquals("fog", defaults.getString("leitingGame"));
        assertEquals(IMEI, defaults.getString("imei"));
        assertEquals(Build.VERSION.RELEASE, defaults.getString("version_sdk"));
        assertEquals(Build.MODEL, defaults.getString("terminInfo"));
        assertEquals("1", defaults.getString("exitGame"));
        assertEquals("leiting", defaults.getString("media"));
        // With an IMEI and the write grant both present, neither a warning toast nor a quit
        // message is expected.
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(log("Unity").contains("quitCallBack"));
    }

    @Test
    public void defaultsWithoutImeiOrWriteGrantWarnAndQuit() throws Exception {
        // Only the phone permission is granted, so GetDefValue is expected to show the warning
        // toast and send the quit callback to Unity.
        MainActivity activity = launch(PHONE);
        activity.GetDefValue();
        assertEquals("权限不足", ShadowToast.getTextOfLatestToast());
        assertTrue(log("Unity").contains("LeitingSDK quitCallBack"));

        // The phone permission is withdrawn and GetImeI reads again, so the stored IMEI is
        // expected to become empty and a second warning to follow.
        shadowOf(application).denyPermissions(PHONE);
        shadowOf(application).grantPermissions(STORAGE);
        activity.GetImeI();
        assertEquals("", new JSONObject(activity.GetDefValue()).getString("imei"));
        assertEquals(2, ShadowToast.shownToastCount());

        // A device without telephony has no identifier: the same warning, no crash.
        shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        // The permission is back, so only the null identifier leaves the IMEI empty; the count
        // reaching 3 shows the warning came again.
        shadowOf(application).grantPermissions(PHONE);
        activity.GetImeI();
        assertEquals("", new JSONObject(activity.GetDefValue()).getString("imei"));
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void brandPrefixesModelOnlyWhenModelLacksIt() throws Exception {
        MainActivity activity = launch(PHONE, STORAGE);
        // Worked case: brand Xiaomi with model MI 8 gives XiaomiMI 8, the brand glued on with no
        // space; model Xiaomi Mi 8 already holds the brand and is kept as it is.
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setModel("MI 8");
        assertEquals("XiaomiMI 8", new JSONObject(activity.GetDefValue()).getString("terminInfo"));
        ShadowBuild.setModel("Xiaomi Mi 8");
        assertEquals("Xiaomi Mi 8", new JSONObject(activity.GetDefValue()).getString("terminInfo"));
    }

    @Test
    public void signInAndQuitAnswersReachUnity() {
        MainActivity activity = launch();
        activity.Login();
        activity.QQLogin();
        activity.WXLogin();
        activity.SwitchAccount();
        activity.Logout();
        activity.AccountCenter();
        activity.Quit();

        String unity = log("Unity");
        // Each sign-in or quit call is expected to reach Unity as object LeitingSDK and method
        // <call>CallBack, with JSON that opens with the call's name, e.g. LeitingSDK loginCallBack
        // {"call":"login".
        for (String call : new String[]{"login", "qqLogin", "wxLogin", "switchAccount", "logout", "accountCenter", "quit"}) {
            assertTrue(call, unity.contains("LeitingSDK " + call + "CallBack {\"call\":\"" + call + "\""));
        }
    }

    @Test
    public void helperAndReportCallsReachSdk() {
        MainActivity activity = launch();
        activity.Helper("30", "Ayla", "zone-1");
        activity.HelperUnLogin();
        activity.ShowHelpPage();
        activity.LoginReport("{\"roleId\":\"1\"}");
        activity.CreatRole("{\"roleId\":\"2\"}");
        activity.levelUpReport("{\"roleId\":\"3\"}");
        activity.EventReport("appsflyer", "tutorial", "done");
        activity.Activate();

        // The SDK logs each call as its name followed by its arguments in brackets, so these
        // strings check both the method reached and the order of the arguments; CreatRole is
        // expected to reach createRoleReport.
        String sdk = log("LeitingSDK");
        assertTrue(sdk.contains("helper [30, Ayla, zone-1]"));
        assertTrue(sdk.contains("helperUnLogin []"));
        assertTrue(sdk.contains("showHelpPage []"));
        assertTrue(sdk.contains("loginReport [{\"roleId\":\"1\"}]"));
        assertTrue(sdk.contains("createRoleReport [{\"roleId\":\"2\"}]"));
        assertTrue(sdk.contains("levelUpReport [{\"roleId\":\"3\"}]"));
        assertTrue(sdk.contains("eventReport [appsflyer, tutorial, done]"));
        assertTrue(log("Unity").contains("LeitingSDK activateCallBack"));
    }

    @Test
    public void payAdsProductsAndConnectAnswersReachUnity() {
        MainActivity activity = launch();
        activity.Pay("{\"productId\":\"gem60\"}");
        activity.ShowAd("admob", "{}");
        activity.GetChannelExtInfo("google", "{}");
        activity.Connect("{}");
        activity.DisConnect("{}");

        String unity = log("Unity");
        // Pay is expected to pass the SDK's answer on unchanged, and its status here is unpaid.
        assertTrue(unity.contains("LeitingSDK payCallBack {\"call\":\"pay\""));
        assertTrue(unity.contains("\"status\":\"unpaid\""));
        // ShowAd is expected to reach the SDK's start and GetChannelExtInfo to answer under
        // GetProductsCallBack; args opens with the first argument.
        assertTrue(unity.contains("LeitingSDK LeitingADCallBack {\"call\":\"start\",\"args\":[\"admob\""));
        assertTrue(unity.contains("LeitingSDK GetProductsCallBack {\"call\":\"getChannelExtInfo\",\"args\":[\"google\""));
        // Connect and DisConnect answer with the integers 1 and 0; since log joins lines with
        // newlines, the two Unity messages must be adjacent and in that order.
        assertTrue(unity.contains("LeitingSDK ConnectCallable 1\nLeitingSDK ConnectCallable 0"));
    }

    @Test
    public void deviceInfoMacAndPhoneBindMessage() {
        MainActivity activity = launch();
        // The SDK's device text contains Build.MODEL, so GetDeviceInfo is expected to return it.
        assertTrue(activity.GetDeviceInfo().contains(Build.MODEL));
        assertTrue(log("LeitingSDK").contains("getDeviceInfo []"));
        String mac = activity.GetMac();
        // The MAC may be null where no interface gives one; otherwise it must be six upper-case
        // hex pairs joined by colons.
        assertTrue(mac, mac == null || mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        // Expected to return its own name.
        assertEquals("GetPhoneBindMessage", activity.GetPhoneBindMessage());
    }

    @Test
    public void permissionResultsReadImeiAndSetWriteEachByItsOwnCode() {
        MainActivity activity = launch();
        // The app now holds the phone permission, yet the fields are expected to follow only the
        // results passed in.
        shadowOf(application).grantPermissions(PHONE);
        // A denial under code 0 leaves the IMEI empty; the SDK still gets the raw result, logged
        // as [0, [PHONE], [-1]] because PERMISSION_DENIED is -1.
        activity.onRequestPermissionsResult(0, new String[]{PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        // Two permissions answered under code 0 are expected to change neither field.
        activity.onRequestPermissionsResult(0, new String[]{PHONE, STORAGE}, new int[]{0, 0});
        assertEquals("", ReflectionHelpers.getStaticField(MainActivity.class, "Imei"));
        assertEquals(0, (int) ReflectionHelpers.getStaticField(MainActivity.class, "Write"));
        assertTrue(log("LeitingSDK").contains("onRequestPermissionsResult [0, [" + PHONE + "], [-1]]"));

        activity.onRequestPermissionsResult(0, new String[]{PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(IMEI, ReflectionHelpers.getStaticField(MainActivity.class, "Imei"));
        assertEquals(0, (int) ReflectionHelpers.getStaticField(MainActivity.class, "Write"));
        // Only a grant under code 1 sets Write to 1.
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, (int) ReflectionHelpers.getStaticField(MainActivity.class, "Write"));
    }

    @Test
    public void joinQQGroupStartsTheIntentOrAnswersFalse() {
        MainActivity activity = launch(PHONE, STORAGE);
        assertTrue(activity.joinQQGroup("abc123"));
        // The intent is recorded as started; its data ends with the key after the encoded
        // separator, %26k%3D being &k=.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("%26k%3Dabc123"));

        // With activity checks on, an intent that no activity resolves makes startActivity throw,
        // and joinQQGroup is then expected to answer false.
        shadowOf(application).checkActivities(true);
        assertFalse(activity.joinQQGroup("abc123"));
    }

    @Test
    public void tapTapIsFoundAndWokenOnlyWhenInstalled() {
        MainActivity activity = launch(PHONE, STORAGE);
        // No app handles the taptap scheme yet, so nothing is found and TapTapAwake is expected to
        // start nothing.
        assertFalse(activity.IsInstalledTapTap());
        activity.TapTapAwake();
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName taptap = new ComponentName("com.taptap", "com.taptap.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("taptap");
        // An activity with a VIEW filter in the DEFAULT category for the scheme taptap is enough
        // for both the check and the wake intent to resolve.
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(taptap);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(taptap, filter);
        assertTrue(activity.IsInstalledTapTap());
        activity.TapTapAwake();
        assertEquals("taptap", shadowOf(activity).getNextStartedActivity().getScheme());
    }

    @Test
    public void notchFromOppoFeatureOrVivoCheck() {
        MainActivity activity = launch();
        // With no flag set and no Oppo feature there is no notch.
        assertFalse(activity.hasNotch());
        // Setting this mask in features makes FtFeature.isFeatureSupport true for it.
        FtFeature.features = MainActivity.NOTCH_IN_SCREEN_VOIO;
        assertTrue(activity.hasNotch());

        FtFeature.features = 0;
        // The Oppo system feature alone also counts as a notch.
        shadowOf(application.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(activity.hasNotch());
    }

    @Test
    public void lifecycleReachesSdk() {
        MainActivity activity = launch();
        // Drives the remaining lifecycle so that each override is checked to forward to the SDK;
        // restart brings onRestart and then onStart again.
        controller.pause().stop().restart().resume().newIntent(new Intent("fog"));
        // -1 is RESULT_OK, hence the logged [7, -1, null].
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null);
        // A real Configuration logs as text starting with {, while ChangeScreen is expected to
        // forward null instead.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        activity.ChangeScreen();
        controller.pause().stop().destroy();

        String sdk = log("LeitingSDK");
        for (String hook : new String[]{"onStart", "onResume", "onPause", "onStop", "onRestart", "onNewIntent [Intent { act=fog",
                "onActivityResult [7, -1, null]", "onConfigurationChanged [{", "onConfigurationChanged [null]", "onDestroy"}) {
            assertTrue(hook, sdk.contains(hook));
        }
    }
}
