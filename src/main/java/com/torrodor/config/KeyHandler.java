package com.torrodor.config;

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
     * The codes accepted by isHandledKey. Every code handled by dispatchKey's switch is in this
     * list.
     */
    private static int[] keyCodes = {10, 11, 12, 13, 14, 15, 66, 24, 25};

    private static long lastKeyTime = 0;

    public static void dispatchKey(int keyCode, KeyListener listener) {
        // Ignore keys arriving within 500 ms of the last handled one
        if (System.currentTimeMillis() - lastKeyTime > 500) {
            if (listener != null) {
                // 24 and 13 both go to onMenuKey, 25 and 14 both go to onEnterKey, and 11 and 12
                // both go to onPrevKey.
                switch (keyCode) {
                    case 24:
                        listener.onMenuKey();
                        break;
                    case 25:
                        listener.onEnterKey();
                        break;
                    case 66:
                        listener.onUpKey();
                        break;
                    case 10:
                        listener.onCenterKey();
                        break;
                    case 11:
                    case 12:
                        listener.onPrevKey();
                        break;
                    case 13:
                        listener.onMenuKey();
                        break;
                    case 14:
                        listener.onEnterKey();
                        break;
                    case 15:
                        listener.onNextKey();
                        break;
                }
            }
            // Updated even when listener is null or no case matches, so such a key still blocks
            // other keys for the next 500 ms. The timestamp is static, so all callers share it.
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
