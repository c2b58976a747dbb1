/*
 * Shows the consent screen for the service agreement and privacy policy. The ProtocolLayout's own
 * start button is hidden, and clicks on the separate protocol_start view are forwarded to it, so
 * acceptance still goes through the layout, which calls onProtocolAccepted. The label beside the
 * checkbox is built from spans, with two links that open bundled pages in WebViewActivity.
 * Accepting stores "pref_agree_protocol", which SpActivity reads to skip this screen, and then
 * opens HomeActivity.
 */
package com.lorleria.phone.act;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.icu.uac.view.ProtocolLayout;
import com.lorleria.phone.HomeActivity;
import com.lorleria.phone.base.BaseFragActivity;
import com.lorleria.phone.util.AppUtils;
import com.xsldx.shining.phone.flash.call.screen.R;

public class PrivacyTipActivity extends BaseFragActivity implements ProtocolLayout.OnProtocolListener {

    private ProtocolLayout protocolLayout;
    private Button startButton;
    private View protocolStartView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_tip);

        // The system UI flags are applied at start and applied again whenever the listener sees
        // the fullscreen bit cleared, so bars the system brings back are hidden again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(5894);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(5894);
                            }
                        }
                    });
        }
        protocolLayout = findViewById(R.id.protocol_layout);
        protocolLayout.setOnProtocolListener(this);
        protocolStartView = findViewById(R.id.protocol_start);
        startButton = protocolLayout.getStartButton();
        startButton.setVisibility(View.GONE);
        protocolStartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (startButton != null) {
                    // callOnClick runs the hidden button's click listener, so the visible view
                    // acts as the start button.
                    startButton.callOnClick();
                }
            }
        });
        CheckBox cb = findViewById(R.id.bs_protocol_checkbox);
        if (cb != null) {
            cb.setButtonDrawable(R.drawable.checkbox_selector);
            LinearLayout.LayoutParams cbLayoutParams = (LinearLayout.LayoutParams) cb.getLayoutParams();
            if (cbLayoutParams != null) {
                // setMargins takes pixels, so these offsets are not scaled by screen density.
                cbLayoutParams.setMargins(0, 5, 0, 0);
            }
        }
        TextView agreeToTv = findViewById(R.id.bs_agree_to);
        if (agreeToTv != null) {
            agreeToTv.setText(R.string.cfcp_agree_to);
            agreeToTv.setTextColor(getResources().getColor(R.color.white));
            LinearLayout.LayoutParams tvLayoutParams = (LinearLayout.LayoutParams) agreeToTv.getLayoutParams();
            if (tvLayoutParams != null) {
                tvLayoutParams.setMargins(20, 0, 0, 0);
            }
        }
        TextView protocolTextTv = findViewById(R.id.bs_protocol_text);
        if (protocolTextTv != null) {
            // The text is three SpannableStrings appended in order: the service agreement link,
            // the "and" word padded with two spaces on each side, and the privacy policy link.
            SpannableStringBuilder sp = new SpannableStringBuilder();

            final String serviceAgreement = getString(R.string.cfcp_service_agreement);
            SpannableString spStartStr = new SpannableString(serviceAgreement);
            spStartStr.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(PrivacyTipActivity.this, WebViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("com.lorleria.phone.extra.CFCP_WEBVIEW_URL", "file:///android_asset/sa.html");
                    intent.putExtra("com.lorleria.phone.extra.CFCP_WEBVIEW_TITLE", serviceAgreement);
                    startActivity(intent);
                }
            }, 0, serviceAgreement.length(), 0);
            spStartStr.setSpan(new ForegroundColorSpan(getResources().getColor(
                    R.color.cfcp_privacy_text_color)), 0, serviceAgreement.length(), 0);
            sp.append(spStartStr);

            final String andSpace = "  " + getString(R.string.cfcp_and) + "  ";
            SpannableString spMidStr = new SpannableString(andSpace);
            // This ClickableSpan's onClick does nothing, and its draw state removes the underline
            // and paints the text white, so the middle part looks like plain text between the
            // links.
            spMidStr.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(Color.WHITE);
                }

                @Override
                public void onClick(View widget) {

                }
            }, 0, andSpace.length(), 0);
            sp.append(spMidStr);

            final String privacyPolicy = getString(R.string.cfcp_privacy_policy);
            SpannableString spEndStr = new SpannableString(privacyPolicy);
            spEndStr.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(PrivacyTipActivity.this, WebViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("com.lorleria.phone.extra.CFCP_WEBVIEW_URL", "file:///android_asset/pp.html");
                    intent.putExtra("com.lorleria.phone.extra.CFCP_WEBVIEW_TITLE", privacyPolicy);
                    startActivity(intent);
                }
            }, 0, privacyPolicy.length(), 0);
            spEndStr.setSpan(new ForegroundColorSpan(getResources().getColor(
                    R.color.cfcp_privacy_text_color)), 0, privacyPolicy.length(), 0);
            sp.append(spEndStr);

            // LinkMovementMethod is what delivers taps on the ClickableSpans to their onClick.
            protocolTextTv.setMovementMethod(LinkMovementMethod.getInstance());
            protocolTextTv.setText(sp, TextView.BufferType.SPANNABLE);
        }
    }

    @Override
    public void onProtocolDeclined() {

    }

    @Override
    public void onProtocolAccepted() {
        // The flag is written before leaving, so the next launch goes from the splash straight to
        // the home screen.
        AppUtils.putBoolean(this, "pref_agree_protocol", true);
        goToHome();
    }

    /**
     * Back is consumed and does nothing, so the screen is left only by accepting.
     */
    @Override
    public void onBackPressed() {

    }

    private void goToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
