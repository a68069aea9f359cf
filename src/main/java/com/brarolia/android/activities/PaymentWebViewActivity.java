/*
 * Loads nothing until the deposit config arrives; the WebView stays blank until fetchDepositConfig
 * answers. It then loads the gateway address with the amount and mobile extras appended as query
 * parameters. Any failure, including a missing or empty address, shows a toast and closes the
 * screen.
 */
package com.brarolia.android.activities;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.brarolia.android.R;
import com.brarolia.android.services.FirebaseService;

import java.util.Map;

/**
 * Opens the payment gateway's page for the "amount" and "mobile" extras. The page address is the
 * deposit config's paymentGatewayUrl. The gateway credits the wallet on its own side; nothing is
 * written from here.
 */
public class PaymentWebViewActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_web_view);

        String amount = getIntent().getStringExtra("amount");
        String mobile = getIntent().getStringExtra("mobile");

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webView.setWebViewClient(new WebViewClient());

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        FirebaseService.getInstance().fetchDepositConfig(new FirebaseService.DepositConfigCallback() {
            @Override
            public void onConfigLoaded(Map<String, Object> config) {
                Object url = config.get("paymentGatewayUrl");
                // The value is read as an Object and turned into text with toString, so a config
                // value that is not a string is used in its string form.
                if (url == null || url.toString().isEmpty()) {
                    Toast.makeText(PaymentWebViewActivity.this, "Payment gateway not configured", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // Example: a base address B with amount "500" and mobile "1234567890" becomes
                // B?amount=500&mobile=1234567890, or B's own query followed by &amount=…; the
                // values are percent-encoded.
                webView.loadUrl(Uri.parse(url.toString()).buildUpon()
                        .appendQueryParameter("amount", amount)
                        .appendQueryParameter("mobile", mobile)
                        .build().toString());
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(PaymentWebViewActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
