/*
 * Stand-in for the consent view of the user-agreement library (com.icu.uac), which no package
 * registry serves. Built in code: a row with a check box, an "agree to" text and the protocol text,
 * then a start button. Start with the box ticked reports acceptance, unticked a decline.
 * The children carry the app's ids (bs_protocol_checkbox, bs_agree_to, bs_protocol_text) so the
 * hosting activity can find and restyle them.
 */
package com.icu.uac.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xsldx.shining.phone.flash.call.screen.R;

public class ProtocolLayout extends LinearLayout {

    public interface OnProtocolListener {
        void onProtocolAccepted();

        void onProtocolDeclined();
    }

    private CheckBox checkBox;
    private Button startButton;
    private OnProtocolListener listener;

    public ProtocolLayout(Context context) {
        super(context);
        init(context);
    }

    public ProtocolLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProtocolLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);

        checkBox = new CheckBox(context);
        checkBox.setId(R.id.bs_protocol_checkbox);
        checkBox.setChecked(true);
        row.addView(checkBox, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView agreeText = new TextView(context);
        agreeText.setId(R.id.bs_agree_to);
        agreeText.setText("I agree to");
        row.addView(agreeText, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView protocolText = new TextView(context);
        protocolText.setId(R.id.bs_protocol_text);
        row.addView(protocolText, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(row, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        startButton = new Button(context);
        startButton.setText("Start");
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                if (checkBox.isChecked()) {
                    listener.onProtocolAccepted();
                } else {
                    listener.onProtocolDeclined();
                }
            }
        });
        addView(startButton, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnProtocolListener(OnProtocolListener listener) {
        this.listener = listener;
    }

    public Button getStartButton() {
        return startButton;
    }
}
