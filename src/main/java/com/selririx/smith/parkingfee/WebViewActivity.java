/*
 * Opens the electronic parking-bill page for a location in a WebView. Once the page has loaded, a
 * script fills in the car plate and presses the page's OK button. The plate and location come from
 * the launching intent, and the script runs only on the first finished page load.
 */
package com.selririx.smith.parkingfee;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selririx.smith.parkingfee.constant.Define;
import com.selririx.smith.parkingfee.constant.Location;

import org.json.JSONObject;

public class WebViewActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        final WebView webview = (WebView)findViewById(R.id.webview);
        final WebSettings webSettings = webview.getSettings();

        final String carplate = getIntent().getStringExtra(Define.Extra.EBILL_PLATE);
        // A missing location falls back to Others, which the switch below does not handle, so
        // nothing loads.
        final int carlocation = getIntent().getIntExtra(Define.Extra.EBILL_LOCATION, Location.Others.getValue());
        Log.e(Define.TAG, "carplate = "+carplate+" carlocation = "+carlocation);
        webview.setWebViewClient(new WebViewClient() {
            // Counts how many times the script has run; it lives in the client so it persists
            // across page loads of this WebView.
            int processtime = 0;
            @Override
            public void onPageFinished(WebView view, String url) {
                // JSONObject.quote wraps the plate in quotes and escapes it, so quotes or
                // backslashes in a plate cannot break the statement; a null extra becomes the text
                // null.
                String javascript1 = "document.getElementById('ctl00_CarNo').value = " + JSONObject.quote(String.valueOf(carplate)) + ";";
                // Dispatches a synthetic click event on the OK button, so the page's own click
                // handlers run.
                String javascript2 =  "javascript:(function(){l=document.getElementById('ctl00_OkButton');e=document.createEvent('HTMLEvents');e.initEvent('click',true,true);l.dispatchEvent(e);})()";

                // evaluateJavascript exists only from KitKat on; older versions run the script
                // through a javascript: URL instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    // Only the first finished load runs the script; a result page loaded after the
                    // click also fires onPageFinished, and without this check it would fill and
                    // submit again.
                    if (processtime <= 0)
                    {
                        webview.loadUrl("javascript:" + javascript1);
                        webview.loadUrl(javascript2);
                        Log.e("aaaa", "Load finished 1");
                        processtime++;
                    }
                }
                else {
                    if (processtime <= 0)
                    {
                        // The results are ignored; the empty callbacks exist only to satisfy the
                        // method signature.
                        webview.evaluateJavascript(javascript1, new ValueCallback<String>() {
                            @Override public void onReceiveValue(String s) {
                            }});
                        webview.evaluateJavascript(javascript2, new ValueCallback<String>() {
                            @Override public void onReceiveValue(String s) {
                            }});
                        processtime++;
                    }
                }
            }
        });

        // Enabled before any URL is loaded, so the page and the injected scripts can run.
        webSettings.setJavaScriptEnabled(true);

        // Only these two locations have a page; any other value leaves the view empty.
        switch (Location.toEnum(carlocation))
        {
            case Taizhong:
                webview.loadUrl("https://ebill.ba.org.tw/MPP/MobileDefault.aspx?tabid=255");
                break;
            case Taipei:
                webview.loadUrl("https://ebill.ba.org.tw/MPP/MobileDefault.aspx?tabid=129");
                break;
        }

    }

}
