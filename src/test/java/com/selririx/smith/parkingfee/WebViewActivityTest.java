/*
 * Checks under Robolectric which bill page WebViewActivity loads for each location and which
 * scripts it runs once that page finishes loading. Through @Config, the RecordingWebView shadow
 * stands in for WebView's default shadow in this class, so it records every evaluateJavascript
 * call in order. The open helper starts the activity with a plate and a location extra and returns
 * its WebView. The test then casts that WebView's shadow to RecordingWebView to read the loaded
 * URL and the scripts.
 */
package com.selririx.smith.parkingfee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selririx.smith.parkingfee.constant.Define;
import com.selririx.smith.parkingfee.constant.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewActivityTest.RecordingWebView.class)
public class WebViewActivityTest
{
    /** Keeps every script that the page is given, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView
    {
        /**
         * Scripts are kept in call order, so index 0 holds the first script. Robolectric makes one
         * shadow per WebView, so each opened WebView starts with an empty list.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback)
        {
            scripts.add(script);
            // Passing the call on keeps the base shadow's own handling, so the list only adds to
            // it.
            super.evaluateJavascript(script, callback);
        }
    }

    private WebView open(Location location)
    {
        // The plate contains an apostrophe. The assertion below expects it to appear unescaped
        // inside a double-quoted JavaScript string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(Define.Extra.EBILL_PLATE, "AB'C-1234")
                .putExtra(Define.Extra.EBILL_LOCATION, location.getValue());
        // setup() takes the activity through its start-up calls up to resume, so the WebView has
        // already been given its URL when it is returned.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        return (WebView) activity.findViewById(R.id.webview);
    }

    @Test
    public void taipeiAndTaizhongBillsOpenTheirPageAndSubmitThePlateOnce()
    {
        WebView taipei = open(Location.Taipei);
        RecordingWebView shadow = (RecordingWebView) shadowOf(taipei);
        // Taipei's bill opens the page with tabid 129. Taizhong's, checked further down, opens
        // tabid 255.
        assertEquals("https://ebill.ba.org.tw/MPP/MobileDefault.aspx?tabid=129", shadow.getLastLoadedUrl());

        WebViewClient client = shadow.getWebViewClient();
        // Robolectric does not load pages, so the test calls the activity's own client to act out
        // the page finishing at the URL that was loaded.
        client.onPageFinished(taipei, shadow.getLastLoadedUrl());
        // Exactly two scripts are expected: first the plate is written into the CarNo field, then
        // the OK button is used.
        assertEquals(2, shadow.scripts.size());
        assertEquals("document.getElementById('ctl00_CarNo').value = \"AB'C-1234\";", shadow.scripts.get(0));
        assertEquals(true, shadow.scripts.get(1).contains("getElementById('ctl00_OkButton')"));
        // the result page that the submit loads is left alone
        client.onPageFinished(taipei, "https://ebill.ba.org.tw/MPP/result");
        // The count stays at two: a finish at any other URL must not run the scripts again, which
        // is what keeps the plate submitted only once.
        assertEquals(2, shadow.scripts.size());

        assertEquals("https://ebill.ba.org.tw/MPP/MobileDefault.aspx?tabid=255",
                shadowOf(open(Location.Taizhong)).getLastLoadedUrl());
        // Kaohsiung and Others load no page, so their shadow's last URL stays null.
        for (Location other : Arrays.asList(Location.Kaohsiung, Location.Others))
        {
            assertNull(shadowOf(open(other)).getLastLoadedUrl());
        }
    }
}
