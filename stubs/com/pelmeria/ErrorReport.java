/*
 * Opens in a new task and shows the TEXT extra in a bare TextView.
 */
package com.pelmeria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

// Stand-in for the host app's error screen, which LiveSyncPlugin.start opens by reflection
public class ErrorReport extends Activity {
    public static final String TEXT = "text";

    public static void startActivity(Context context, String text) {
        Intent intent = new Intent(context, ErrorReport.class);
        intent.putExtra(TEXT, text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText(getIntent().getStringExtra(TEXT));
        setContentView(textView);
    }
}
