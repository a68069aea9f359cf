/*
 * Each screen that extends it has its base context passed through CommonUtils.wrapContext before
 * it is attached.
 */
package com.brarolia.android.activities;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.brarolia.android.utils.CommonUtils;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CommonUtils.wrapContext(newBase));
    }
}
