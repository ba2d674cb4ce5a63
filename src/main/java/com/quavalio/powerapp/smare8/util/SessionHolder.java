package com.quavalio.powerapp.smare8.util;

/**
 * Process-wide screen state. PushHistoryActivity marks itself visible from onResume to onPause.
 */
public class SessionHolder {

    private static final SessionHolder instance = new SessionHolder();

    private boolean pushHistoryVisible = false;

    public static SessionHolder getInstance() {
        return instance;
    }

    public boolean isPushHistoryVisible() {
        return pushHistoryVisible;
    }

    public void setPushHistoryVisible(boolean visible) {
        pushHistoryVisible = visible;
    }
}
