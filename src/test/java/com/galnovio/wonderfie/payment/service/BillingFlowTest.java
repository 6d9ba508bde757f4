package com.galnovio.wonderfie.payment.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.os.Message;

import com.android.vending.billing.InAppBillingService;
import com.galnovio.wonderfie.payment.billing.BillingFlow;
import com.galnovio.wonderfie.util.MessageCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class BillingFlowTest {

    @Test
    public void purchaseAgainstUnpaidStoreEndsWithoutPayment() throws Exception {
        // The Play store stand-in answers unpaid: billing is supported but nothing can be bought.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                new InAppBillingService().onBind(null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StorageItem item = new StorageItem();
        item.values = new HashMap<String, Object>();
        item.values.put("ItemCode", "storage_10g");
        final boolean[] paid = {false};

        new BillingFlow(activity).startSetup(item, new MessageCallback() {
            @Override
            public void handleCallBack(Message sent, Message received) {
                paid[0] = true;
            }
        });
        // Setup and the inventory query report back on the main thread.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
        assertFalse(paid[0]);
    }
}
