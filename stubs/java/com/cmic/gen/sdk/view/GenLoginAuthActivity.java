// Stand-in for the China Mobile one-key login SDK: its auth page, which the project watches for by class name.
package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.m4399.operate.UnionHelper;

public class GenLoginAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button login = new Button(this);
        login.setId(android.R.id.button1);
        login.setText("本机号码一键登录");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnionHelper.create(GenLoginAuthActivity.this).authorize();
            }
        });
        setContentView(login);
        UnionHelper.create(this).onPageShown(this);
    }

    @Override
    public void onBackPressed() {
        UnionHelper.create(this).goBack();
    }
}
