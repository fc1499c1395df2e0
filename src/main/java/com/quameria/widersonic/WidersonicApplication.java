/*
 * Application object that stores itself in a static field on creation, initialises the shared
 * Bluetooth LE instance with the application context, and serves as a store for user and
 * paired-device settings. Each setting is a string held through SPUtils under a fixed key and read
 * again on every call, with nothing cached in fields. The left and right device addresses read
 * here are what VoiceControlActivity uses to decide which side to query and when to close. It also
 * supplies the locale for the stored language label when used as the LanguageLocalListener.
 */
package com.quameria.widersonic;

import android.app.Application;
import android.content.Context;

import com.quameria.widersonic.utils.LanguageLocalListener;
import com.quameria.widersonic.utils.LanguageUtils;
import com.quameria.widersonic.utils.SPUtils;
import com.wise.ble.WiseBluetoothLe;

import java.util.Locale;

/**
 *  Application
 */
public class WidersonicApplication extends Application implements LanguageLocalListener {

    private static final String TAG = WidersonicApplication.class.getName();

    /**
     * Set only in onCreate; getAppContext and every getter depend on it and fail with a
     * NullPointerException if called before then.
     */
    private static WidersonicApplication instance;

    private boolean isBleConfig = false;

    /**
     * 获取程序上下文
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Runs once per process, before any activity is created, so screens can use
        // WiseBluetoothLe.getInstance() already initialised.
        WiseBluetoothLe.getInstance().init(getAppContext());

    }

    public static WidersonicApplication shareInstance() {return instance;}

    /**
     * The Locale for the stored language label; the default Locale when none is stored.
     */
    @Override
    public Locale getSetLanguageLocale(Context context) {
        // The stored label is the map key, so a label that setLanguage stored but the map lacks
        // falls back the same way as no label at all.
        Locale locale = LanguageUtils.languageMap.get(language());
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Every getter returns "" for a key that was never stored.
     */
    public String language() {return SPUtils.get(getAppContext(), "language", "");}
    /**
     * Writes at once under the key "language"; the next call to getSetLanguageLocale sees the new
     * value, but screens already created keep their locale.
     */
    public void setLanguage(String lan) {SPUtils.put(getAppContext(), "language", lan);}

    public String userName() {return SPUtils.get(getAppContext(), "userName", "");}
    public void setUserName(String userName) {SPUtils.put(getAppContext(), "userName", userName);}

    public String sex() {return SPUtils.get(getAppContext(), "sex", "");}
    public void setSex(String sex) {SPUtils.put(getAppContext(), "sex", sex);}

    public String age() {return SPUtils.get(getAppContext(), "age", "");}
    public void setAge(String age) {SPUtils.put(getAppContext(), "age", age);}

    /**
     * Left and right sides each keep address, name and data under separate keys, so updating one
     * side leaves the other as it was.
     */
    public String leftDeviceAddress() {return SPUtils.get(getAppContext(), "leftDeviceAddress", "");}
    public void setLeftDeviceAddress(String leftDeviceAddress) {SPUtils.put(getAppContext(), "leftDeviceAddress", leftDeviceAddress);}

    public String leftDeviceData() {return SPUtils.get(getAppContext(), "leftDeviceData", "");}
    public void setLeftDeviceData(String leftDeviceData) {SPUtils.put(getAppContext(), "leftDeviceData", leftDeviceData);}

    public String leftDeviceName() {return SPUtils.get(getAppContext(), "leftDeviceName", "");}
    public void setLeftDeviceName(String leftDeviceName) {SPUtils.put(getAppContext(), "leftDeviceName", leftDeviceName);}

    public String rightDeviceAddress() {return SPUtils.get(getAppContext(), "rightDeviceAddress", "");}
    public void setRightDeviceAddress(String rightDeviceAddress) {SPUtils.put(getAppContext(), "rightDeviceAddress", rightDeviceAddress);}

    public String rightDeviceName() {return SPUtils.get(getAppContext(), "rightDeviceName", "");}
    public void setRightDeviceName(String rightDeviceName) {SPUtils.put(getAppContext(), "rightDeviceName", rightDeviceName);}

    public String rightDeviceData() {return SPUtils.get(getAppContext(), "rightDeviceData", "");}
    public void setRightDeviceData(String rightDeviceData) {SPUtils.put(getAppContext(), "rightDeviceData", rightDeviceData);}
}
