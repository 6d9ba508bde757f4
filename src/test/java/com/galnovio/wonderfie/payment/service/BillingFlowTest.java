package com.galnovio.wonderfie.payment.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.payment.billing.BillingFlow;
import com.galnovio.wonderfie.util.MessageCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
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

    @Test
    public void purchaseFromATestBoundPaidStoreIsConsumedAndHandedOn() throws Exception {
        // A store that answers paid, bound by this test only.
        final String[] payload = new String[1];
        final boolean[] consumed = {false};
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                new IInAppBillingService.Stub() {
                    public int isBillingSupported(int api, String pkg, String type) {
                        return 0;
                    }

                    public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) {
                        return new Bundle();
                    }

                    public Bundle getBuyIntent(int api, String pkg, String sku, String type, String developerPayload) {
                        payload[0] = developerPayload;
                        Bundle result = new Bundle();
                        result.putInt("RESPONSE_CODE", 0);
                        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                                new Intent(), PendingIntent.FLAG_IMMUTABLE));
                        return result;
                    }

                    public Bundle getPurchases(int api, String pkg, String type, String token) {
                        Bundle result = new Bundle();
                        result.putInt("RESPONSE_CODE", 0);
                        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                        return result;
                    }

                    public int consumePurchase(int api, String pkg, String token) {
                        consumed[0] = "tok1".equals(token);
                        return 0;
                    }
                });
        MemberManager.getInstance().saveLogin(MemberManager.TYPE_SYSTEM,
                "{\"meminfo\":\"{\\\"UserNbr\\\":\\\"100\\\"}\"}");
        MemberManager.getInstance().login();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StorageItem item = new StorageItem();
        item.values = new HashMap<String, Object>();
        item.values.put("ItemCode", "storage_10g");
        final String[] handedOn = new String[1];
        BillingFlow flow = new BillingFlow(activity);
        flow.startSetup(item, new MessageCallback() {
            @Override
            public void handleCallBack(Message sent, Message received) {
                handedOn[0] = received == null ? "" : String.valueOf(received.obj);
            }
        });
        for (int i = 0; i < 100 && payload[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The member number travels as the payload and comes back with the purchase.
        assertEquals("100", payload[0]);
        flow.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{\"productId\":\"storage_10g\",\"purchaseToken\":\"tok1\",\"developerPayload\":\"100\"}"));
        for (int i = 0; i < 100 && handedOn[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(consumed[0]);
        assertTrue(handedOn[0], handedOn[0].contains("tok1"));
        MemberManager.getInstance().logout();
    }
}
