package com.raldefen.unity.lwp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.raldefen.unity.lwp.R;

/**
 * Pop-up for a note: shows the "tips" extra and closes when its button is tapped.
 */
public class PopActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_view);
        TextView tips = this.findViewById(R.id.tips);
        // A missing extra gives null, which TextView shows as empty text.
        tips.setText(getIntent().getStringExtra("tips"));
        this.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only this pop-up; the tests check isFinishing() after the tap.
                finish();
            }
        });
    }
}
