/* Stand-in for the Facebook Android SDK's com.facebook.CallbackManager: hands activity results of the Facebook
   screens (login, share) to the callbacks registered for their request codes. */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
