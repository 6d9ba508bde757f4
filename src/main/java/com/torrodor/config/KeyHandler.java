/*
 * Maps hardware key codes to actions on a KeyListener. The debounce timestamp is static, so every
 * caller and listener shares one timer. dispatchKey applies the debounce and routes the key, and
 * isHandledKey lets callers test a code against the same nine keys before consuming the event.
 */
package com.torrodor.config;

import android.view.KeyEvent;

public class KeyHandler {

    public interface KeyListener {
        void onNextKey();

        void onPrevKey();

        void onEnterKey();

        void onMenuKey();

        void onCenterKey();

        void onUpKey();
    }

    /**
     * Must list the same codes the switch in dispatchKey handles. Otherwise isHandledKey reports
     * keys that do nothing, or misses keys that act.
     */
    private static int[] keyCodes = {KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN};

    /**
     * Wall-clock time of the last accepted key. It starts at 0, so the first key always passes.
     */
    private static long lastKeyTime = 0;

    public static void dispatchKey(int keyCode, KeyListener listener) {
        // Ignore keys arriving within 500 ms of the last handled one
        if (System.currentTimeMillis() - lastKeyTime > 500) {
            if (listener != null) {
                // Volume up and 6 both go to onMenuKey, volume down and 7 both go to onEnterKey, and 4 and 5
                // both go to onPrevKey.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        listener.onMenuKey();
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        listener.onEnterKey();
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                        listener.onUpKey();
                        break;
                    case KeyEvent.KEYCODE_3:
                        listener.onCenterKey();
                        break;
                    case KeyEvent.KEYCODE_4:
                    case KeyEvent.KEYCODE_5:
                        listener.onPrevKey();
                        break;
                    case KeyEvent.KEYCODE_6:
                        listener.onMenuKey();
                        break;
                    case KeyEvent.KEYCODE_7:
                        listener.onEnterKey();
                        break;
                    case KeyEvent.KEYCODE_8:
                        listener.onNextKey();
                        break;
                }
            }
            // The timer restarts for every accepted key, even an unmapped code or a null listener,
            // so such a key also blocks the next 500 ms.
            lastKeyTime = System.currentTimeMillis();
        }
    }

    public static boolean isHandledKey(int keyCode) {
        for (int code : keyCodes) {
            if (code == keyCode) {
                return true;
            }
        }
        return false;
    }
}
