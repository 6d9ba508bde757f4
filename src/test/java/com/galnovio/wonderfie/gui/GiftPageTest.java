/*
 * A Robolectric test that launches the gift page with a "url" extra and checks that its WebView
 * loaded exactly that address.
 */
package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The gift/event page opens the address its launcher hands it in the "url" extra (splash ad, drawer gift row).
 */
@RunWith(RobolectricTestRunner.class)
public class GiftPageTest {

    @Test
    public void giftPageLoadsTheGivenAddress() {
        String url = "https://event.example/gift.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiftActivity.class).putExtra("url", url);
        GiftActivity gift = Robolectric.buildActivity(GiftActivity.class, intent).setup().get();
        // Tasks posted to the main looper run now, so a load that was posted rather than made
        // directly is done before the check.
        ShadowLooper.idleMainLooper();

        WebView web = gift.findViewById(com.galnovio.wonderfiebasic.R.id.webview);
        // The shadow WebView records the last address passed to loadUrl, so any change to the
        // address would fail the equality.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }
}
