/*
 * Connects a Unity activity to the Leiting SDK. Public methods forward to the LeitingSDK
 * singleton, and results come back through callback objects that relay them to the Unity object
 * named LeitingSDK with UnityPlayer.UnitySendMessage. onCreate initializes the SDK and then starts
 * the permission flow, which fills the static Imei and Write fields that GetDefValue later checks.
 * Each lifecycle override calls the superclass first and then forwards the same event to the SDK.
 * The remaining helpers look up a MAC address through the first IPv4 interface, launch other apps
 * by intent, and check for a notch through per-vendor queries.
 */
package com.pelritro.fog;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.leiting.sdk.LeitingSDK;
import com.leiting.sdk.callback.Callable;
import com.leiting.sdk.callback.ILeiTingCallback;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRequestPermissionsResultCallback so that the results of the two runtime requests
 * made below reach onRequestPermissionsResult, which also hands every result to the SDK.
 */
public class MainActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * One shared instance goes to initSDK and to every account, pay and report call, so all of
     * their results funnel through LeiTingCallback.onResult.
     */
    private ILeiTingCallback callback = new LeiTingCallback();

    /**
     * Request codes 0 and 1 tell the phone-state and storage requests apart in
     * onRequestPermissionsResult. The SDK receives the same codes, because it is given every
     * result first.
     */
    private static final int REQUEST_PHONE_STATE = 0;
    private static final int WRITE_EXTERNAL_STORAGE_STATE = 1;
    /**
     * Imei stays empty until READ_PHONE_STATE is granted and a non-null identifier is read. Write
     * becomes 1 only once WRITE_EXTERNAL_STORAGE is granted. GetDefValue treats either one being
     * unset as missing permission.
     */
    private static String Imei = "";
    private static int Write = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The SDK is initialized before GetImeI, so it is ready when permission results are
        // forwarded to it from onRequestPermissionsResult.
        super.onCreate(savedInstanceState);
        //初始化SDK
        LeitingSDK.initSDK(this, callback);
        //初始化权限
        GetImeI();
    }

    //登录
    public void Login() {
        Log.i("登录雷霆SDK登录", "Login");
        // The login outcome is not returned. It is reported through callback's onResult.
        LeitingSDK.getInstance().login(callback);
    }

    //QQ登录
    public void QQLogin() {
        LeitingSDK.getInstance().qqLogin(callback);
    }

    //微信登录
    public void WXLogin() {
        LeitingSDK.getInstance().wxLogin(callback);
    }

    //账户中心
    public void AccountCenter() {
        LeitingSDK.getInstance().accountCenter(callback);
    }

    //切换账号
    public void SwitchAccount() {
        LeitingSDK.getInstance().switchAccount(callback);
    }

    //注销
    public void Logout() {
        Log.i("注销SDK", "注销SDK");
        LeitingSDK.getInstance().logout(callback);
    }

    //小助手，角色等级，角色名称，游戏区
    public void Helper(final String roleLevel, final String roleName, final String zone) {
        Log.i("Unity_3d", zone);
        // Each argument is dereferenced with toString, so a null argument throws
        // NullPointerException before the SDK is reached.
        LeitingSDK.getInstance().helper(roleLevel.toString(), roleName.toString(), zone.toString(), callback);
    }

    //未登陆小助手
    public void HelperUnLogin() {
        LeitingSDK.getInstance().helperUnLogin(callback);
    }

    //充值，扩展参数
    public void Pay(String Param) {
        Log.i("SDK 充值", Param);
        LeitingSDK.getInstance().pay(Param, callback);
    }

    //登陆上报
    public void LoginReport(String Param) {
        LeitingSDK.getInstance().loginReport(Param, callback);
    }

    //创建角色上报
    public void CreatRole(String Param) {
        LeitingSDK.getInstance().createRoleReport(Param, callback);
    }

    //升级上报
    public void levelUpReport(String Param) {
        LeitingSDK.getInstance().levelUpReport(Param, callback);
    }

    //获取手机号码和绑定状态
    public String GetPhoneBindMessage() {
        return "GetPhoneBindMessage";
    }

    public void ShowHelpPage(){
        LeitingSDK.getInstance().showHelpPage();
    }

    //获取Mac地址
    public String GetMac() {
        return getLocalMacAddressFromIp();
    }

    //激活服务激活
    public void Activate() {
        LeitingSDK.getInstance().activate(callback);
    }

    //广告接口
    public void ShowAd(final String plugName, final String jsonParambs) {
        // The SDK start call is posted to the UI thread, so ShowAd returns at once, whatever
        // thread calls it. The ad result reaches Unity later as LeitingADCallBack, and
        // String.valueOf turns a null message into the text null.
        runOnUiThread(new Runnable() {
            public void run() {
                LeitingSDK.getInstance().start(plugName, new Callable<Object>() {
                    @Override
                    public void call(Object message) {
                        UnityPlayer.UnitySendMessage("LeitingSDK", "LeitingADCallBack", String.valueOf(message));
                    }
                }, jsonParambs);
            }
        });
    }

    public boolean joinQQGroup(String key) {
        Log.i("joinQQGroup--key: ", key);
        Intent intent = new Intent();
        // key is appended unencoded to the end of the fixed URI.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // URI. The catch turns that into false instead of letting it reach the caller.
            startActivity(intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            return false;
        }
    }

    //判断TapTap是否安装
    public boolean IsInstalledTapTap() {
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which leaves installed false.
            PackageInfo packageInfo = getPackageManager().getPackageInfo("com.taptap", 0);
            if (packageInfo != null) {
                //已安装
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return installed;
    }

    //唤起taptap 并转到详情
    public void TapTapAwake() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("taptap://taptap.com/app?app_id=YOUR_TAPTAP_APP_ID&source=outer|update"));
        // resolveActivity returns null when no installed app handles the URI. In that case nothing
        // is started, so no ActivityNotFoundException can occur.
        ComponentName cn = intent.resolveActivity(getPackageManager());
        if (cn != null) {
            startActivity(intent);
        }
    }

    //返回商品的本地化信息 拉取商店商品列表 渠道名 参数内容
    public void GetChannelExtInfo(String tag, String jsonParambs) {
        Log.i("返回商品的本地化信息android:", jsonParambs);
        // These results go to the Unity method GetProductsCallBack rather than through the shared
        // callback.
        LeitingSDK.getInstance().getChannelExtInfo(tag, jsonParambs, new Callable<String>() {
            @Override
            public void call(String message) {
                UnityPlayer.UnitySendMessage("LeitingSDK", "GetProductsCallBack", message);
            }
        });
    }

    //连接接口 传进的参数是渠道名
    public void Connect(String jsonParambs) {
        Log.i("海外， 连接接口", jsonParambs);
        // Connect and DisConnect both report through mCallback, so Unity receives both outcomes on
        // the same ConnectCallable method.
        LeitingSDK.getInstance().connect(jsonParambs, mCallback);
    }

    //断开连接接口
    public void DisConnect(String jsonParambs) {
        Log.i("海外， 断开连接接口", jsonParambs);
        LeitingSDK.getInstance().disconnect(jsonParambs, mCallback);
    }

    public void EventReport(String plugName, String key, String value) {
        Log.i("海外 事件上报接口 ", key + "----" + value);
        // No callback is passed, so Unity receives no result for event reports.
        LeitingSDK.getInstance().eventReport(plugName, key, value);
    }

    //设备信息
    public String GetDeviceInfo() {
        return LeitingSDK.getInstance().getDeviceInfo();
    }

    //屏幕旋转
    public void ChangeScreen() {
        // A null Configuration is passed here, whereas onConfigurationChanged forwards the real
        // one.
        LeitingSDK.getInstance().onConfigurationChanged(null);
    }

    //请求权限
    public void GetImeI() {
        // The phone check runs first because its outcome decides whether the storage request can
        // be made from here or has to wait for onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_PHONE_STATE"}, REQUEST_PHONE_STATE);
            Imei = "";
        } else {
            TelephonyManager TelephonyMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            // Imei and Write are static, so their values outlive a recreated activity within the
            // same process. A device without telephony has no identifier and keeps it empty.
            Imei = Objects.toString(TelephonyMgr.getDeviceId(), "");
        }
        if (ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Only one request can be pending: while the phone dialog is open, storage is asked
            // for when its result comes back.
            if (ActivityCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, WRITE_EXTERNAL_STORAGE_STATE);
            }
            // Write mirrors the storage permission state each time GetImeI runs.
            Write = 0;
        } else {
            Write = 1;
        }
    }

    //获取默认值
    public String GetDefValue() throws JSONException {
        // Game and channel ids come from the SDK's properties, so this method depends on initSDK
        // having run in onCreate.
        String gameId = LeitingSDK.getInstance().getPropertiesValue("game");
        String channelId = LeitingSDK.getInstance().getPropertiesValue("channelType");
        String version = Build.VERSION.RELEASE;
        String brand = Build.BRAND;
        String model = Build.MODEL;
        // The brand is prefixed when the model text lacks it, ignoring case. With brand Abc, model
        // Abc X1 stays Abc X1, while model X1 becomes AbcX1 with no space.
        if (!model.toLowerCase().contains(brand.toLowerCase())) {
            model = brand + model;
        }
        // An empty Imei covers both a denied phone permission and a device with no identifier.
        // Either case, or missing storage permission, shows the toast and asks the SDK to quit
        // through the shared callback.
        if (Imei.equals("") || Write == 0) {
            Toast.makeText(this, "权限不足", Toast.LENGTH_SHORT).show();
            Quit();
        }
        String mExitGame = LeitingSDK.getInstance().getPropertiesValue("exitGame");
        //SDK需要的参数
        String mMedia = LeitingSDK.getInstance().getPropertiesValue("media");
        //通过JSON对象保存信息
        // These key names form the contract read on the Unity side and must not be renamed alone.
        JSONObject list = new JSONObject();
        list.put("channelNo", channelId);
        list.put("leitingGame", gameId);
        list.put("imei", Imei);
        list.put("version_sdk", version);
        list.put("terminInfo", model);
        list.put("exitGame", mExitGame);
        list.put("media", mMedia);
        return list.toString();
    }

    //退出SDK
    public void Quit() {
        Log.i("退出SDK", "Quit");
        LeitingSDK.getInstance().quit(callback);
    }

    /**
     * Public field shared by Connect and DisConnect. It is created along with the activity, so
     * both calls use the same instance.
     */
    public Callable<Integer> mCallback = new ConnectCallable();

    /***
     * 连接接口回调
     */
    private class ConnectCallable implements Callable<Integer> {

        @Override
        public void call(Integer arg0) {
            // arg0.toString throws NullPointerException if the SDK passes null.
            Log.i("海外  connect接口 登录回调", arg0.toString());
            UnityPlayer.UnitySendMessage("LeitingSDK", "ConnectCallable", arg0.toString());
        }

    }

    /***
     * SDK回调: 每个结果以 调用名 + "CallBack" 发给 Unity
     */
    private class LeiTingCallback implements ILeiTingCallback {

        @Override
        public void onResult(String call, String result) {
            UnityPlayer.UnitySendMessage("LeitingSDK", call + "CallBack", result);
        }

    }

    /**
     * Returns the hardware address of the interface holding the local IPv4 address, as
     * colon-separated upper-case hex, or null when anything fails. No address found, no matching
     * interface, and no hardware address each throw inside the try and are swallowed.
     */
    private static String getLocalMacAddressFromIp() {
        String mac_s = null;
        try {
            byte[] mac;
            NetworkInterface ne = NetworkInterface.getByInetAddress(getLocalInetAddress());
            mac = ne.getHardwareAddress();
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < mac.length; i++) {
                if (i != 0) {
                    stringBuffer.append(':');
                }
                String s = Integer.toHexString(mac[i] & 0xFF);
                // Adding the int 0 to a String is string concatenation, so a single hex digit gets
                // a leading zero. For example, byte 0x0A gives a, then 0a, and 0A after
                // upper-casing.
                stringBuffer.append(s.length() == 1 ? 0 + s : s);
            }
            mac_s = stringBuffer.toString().toUpperCase();
        } catch (Exception e) {
        }
        return mac_s;
    }

    /**
     * Scans interfaces in enumeration order and returns the first address that is not loopback and
     * whose text has no colon, which excludes IPv6 forms. Returns null if nothing matches or the
     * scan throws.
     */
    private static InetAddress getLocalInetAddress() {
        InetAddress ip = null;
        try {
            Enumeration<NetworkInterface> en_netInterface = NetworkInterface.getNetworkInterfaces();
            while (en_netInterface.hasMoreElements()) {
                NetworkInterface ni = en_netInterface.nextElement();
                Enumeration<InetAddress> en_ip = ni.getInetAddresses();
                while (en_ip.hasMoreElements()) {
                    ip = en_ip.nextElement();
                    // A match breaks the inner loop with ip set. The else clears ip, so an
                    // interface without a match leaves null and the outer loop moves on.
                    if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1)
                        break;
                    else
                        ip = null;
                }
                // Stops the outer scan as soon as one interface has produced a match.
                if (ip != null) {
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ip;
    }

    //判断是否刘海屏幕
    static final int ROUNDED_IN_SCREEN_VOIO = 0x00000008;
    /**
     * The flag passed to the vendor feature query in hasNotchInScreenAtVoio.
     */
    static final int NOTCH_IN_SCREEN_VOIO = 0x00000020;

    /**
     * 华为刘海屏幕判断
     */
    public boolean hasNotchInScreenHaiwei() {
        boolean ret = false;
        try {
            ClassLoader cl = this.getClassLoader();
            // The vendor helper class is loaded by name at runtime. On devices without it,
            // ClassNotFoundException is logged and the result stays false.
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "hasNotchInScreen Exception");
        } finally {
            // Returning from finally discards any Throwable still in flight, so every failure ends
            // with ret, which is false unless invoke succeeded.
            return ret;
        }
    }

    /**
     * vivo刘海屏幕判断
     */
    boolean hasNotchInScreenAtVoio() {
        boolean ret = false;
        try {
            ClassLoader cl = this.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            // Asks the vendor feature class whether NOTCH_IN_SCREEN_VOIO is supported. As in the
            // method above, failures are logged and finally returns false.
            ret = (boolean) get.invoke(FtFeature, NOTCH_IN_SCREEN_VOIO);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "hasNotchInScreen Exception");
        } finally {
            return ret;
        }
    }

    /**
     * OPPO 刘海屏幕判断
     */
    boolean hasNotchInOppo() {
        // A plain system-feature lookup, with no reflection. hasSystemFeature returns false when
        // the feature name is not declared.
        return this.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    public boolean hasNotch() {
        // Short-circuits. The feature lookup runs first, and the reflective checks run only while
        // earlier checks return false.
        return hasNotchInOppo() || hasNotchInScreenHaiwei() || hasNotchInScreenAtVoio();
    }

    @Override
    protected void onPause() {
        Log.i("重载：onPause", "onPause");
        super.onPause();
        //必须触发的生命周期回调
        LeitingSDK.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        Log.i("重载：onResume", "onResume");
        super.onResume();
        //必须触发的生命周期回调
        LeitingSDK.getInstance().onResume();
    }

    @Override
    protected void onRestart() {
        Log.i("重载：onRestart", "onRestart");
        super.onRestart();
        //必须触发的生命周期回调
        LeitingSDK.getInstance().onRestart();
    }

    @Override
    protected void onDestroy() {
        Log.i("重载：onDestroy", "onDestroy");
        super.onDestroy();
        //必须触发的生命周期回调
        LeitingSDK.getInstance().onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("重载：onNewIntent", "onNewIntent");
        super.onNewIntent(intent);
        //必须触发的生命周期回调
        LeitingSDK.getInstance().onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The SDK receives every result first, including this activity's own codes 0 and 1, before
        // the local handling below runs.
        LeitingSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The identifier is read only for the phone request, only when exactly one result came
        // back granted, and only while Imei is still empty. getDeviceId needs this permission,
        // which is why GetImeI could not read it earlier.
        if (Imei.equals("") && requestCode == REQUEST_PHONE_STATE && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager TelephonyMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            Imei = Objects.toString(TelephonyMgr.getDeviceId(), "");
        }
        // GetImeI leaves the storage request to the phone result while that dialog is open.
        if (requestCode == REQUEST_PHONE_STATE && Write == 0) {
            // This runs after the phone dialog whether or not it was granted, so storage is still
            // asked for after a denial.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, WRITE_EXTERNAL_STORAGE_STATE);
        }
        // Write only rises to 1 here. A denial leaves it 0, which GetDefValue then treats as
        // missing permission.
        if (requestCode == WRITE_EXTERNAL_STORAGE_STATE && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Write = 1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("重载：onActivityResult", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        //必须触发的生命周期回调
        LeitingSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        Log.i("重载：onStart", "onStart");
        super.onStart();
        //必须触发的生命周期回调
        LeitingSDK.getInstance().onStart();
    }

    @Override
    protected void onStop() {
        Log.i("重载：onStop", "onStop");
        super.onStop();
        //必须触发的生命周期回调
        LeitingSDK.getInstance().onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("重载：onConfigurationChanged", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        //必须触发的生命周期回调
        LeitingSDK.getInstance().onConfigurationChanged(newConfig);
    }

}
