package com.lorleria.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorleria.phone.act.SuperLightActivity;
import com.lorleria.phone.act.SysActivity;
import com.lorleria.phone.act.WelcomeGuideActivity;
import com.lorleria.phone.base.BaseFragActivity;
import com.lorleria.phone.frag.HomeMainFragment;
import com.lorleria.phone.util.AppUtils;
import com.xsldx.shining.phone.flash.call.screen.R;

/**
 * Home screen: hosts the theme grid and opens settings and the flashlight. The welcome pages
 * open once, until WelcomeGuideActivity stores "welcome_first_open".
 */
public class HomeActivity extends BaseFragActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.home_fragment_container, new HomeMainFragment())
                    .commit();
        }
        // Both views share this activity as listener; onClick tells them apart by view id.
        findViewById(R.id.home_settings).setOnClickListener(this);
        findViewById(R.id.home_flashlight).setOnClickListener(this);

        // Checked on every onCreate, recreation included, so the welcome pages can open again
        // until WelcomeGuideActivity stores the flag.
        if (!AppUtils.getBoolean(this, "welcome_first_open")) {
            startActivity(new Intent(this, WelcomeGuideActivity.class));
        }
    }

    @Override
    public void onClick(View v) {
        // A click from any other view does nothing.
        if (v.getId() == R.id.home_settings) {
            startActivity(new Intent(this, SysActivity.class));
        } else if (v.getId() == R.id.home_flashlight) {
            startActivity(new Intent(this, SuperLightActivity.class));
        }
    }
}
