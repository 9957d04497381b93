package com.ixdalio.rx.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved platform and the platform's switches, which MainActivity loads from the server.
 */
public class PreferenceUtils {

    private static final String NAME = "rx_preferences";
    private static final String PLATFORM_ID = "platform_id";
    private static final String FIRST_LOGIN = "first_login";
    private static final String ENABLE_REGISTER = "enable_register";
    private static final String ENABLE_VERIFY_FACE = "enable_verify_face";
    private static final String ENABLE_LOGIN_VERIFY_FACE = "enable_login_verify_face";
    private static final String ENABLE_USER_TYPE = "enable_user_type";
    private static final String LEARN_IN_ORDER = "learn_in_order";
    private static final String ENABLE_AUTO_PLAY_NEXT = "enable_auto_play_next";

    private final SharedPreferences preferences;

    public PreferenceUtils(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public void savePlatformId(int platformId) {
        preferences.edit().putInt(PLATFORM_ID, platformId).apply();
    }

    public int getPlatformId() {
        return preferences.getInt(PLATFORM_ID, -1);
    }

    public boolean isFirstLogin() {
        return preferences.getBoolean(FIRST_LOGIN, true);
    }

    public void setFirstLogin(boolean firstLogin) {
        preferences.edit().putBoolean(FIRST_LOGIN, firstLogin).apply();
    }

    public boolean isEnableRegister() {
        return preferences.getBoolean(ENABLE_REGISTER, true);
    }

    public void setEnableRegister(boolean enable) {
        preferences.edit().putBoolean(ENABLE_REGISTER, enable).apply();
    }

    public boolean isEnableVerifyFace() {
        return preferences.getBoolean(ENABLE_VERIFY_FACE, false);
    }

    public void setEnableVerifyFace(boolean enable) {
        preferences.edit().putBoolean(ENABLE_VERIFY_FACE, enable).apply();
    }

    public boolean isEnableLoginVerifyFace() {
        return preferences.getBoolean(ENABLE_LOGIN_VERIFY_FACE, true);
    }

    public void setEnableLoginVerifyFace(boolean enable) {
        preferences.edit().putBoolean(ENABLE_LOGIN_VERIFY_FACE, enable).apply();
    }

    public boolean isEnableUserType() {
        return preferences.getBoolean(ENABLE_USER_TYPE, false);
    }

    public void setEnableUserType(boolean enable) {
        preferences.edit().putBoolean(ENABLE_USER_TYPE, enable).apply();
    }

    public boolean isLearnInOrder() {
        return preferences.getBoolean(LEARN_IN_ORDER, false);
    }

    public void setLearnInOrder(boolean learnInOrder) {
        preferences.edit().putBoolean(LEARN_IN_ORDER, learnInOrder).apply();
    }

    public boolean isEnableAutoPlayNext() {
        return preferences.getBoolean(ENABLE_AUTO_PLAY_NEXT, false);
    }

    public void setEnableAutoPlayNext(boolean enable) {
        preferences.edit().putBoolean(ENABLE_AUTO_PLAY_NEXT, enable).apply();
    }
}
