/*
 * Entry activity that does nothing but start SubjectsActivity and finish at once, so it does not
 * stay in the back stack. It logs its creation and destruction.
 */
package com.gmail.aosoan.ciisaa.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gmail.aosoan.subjects.SubjectsActivity;
import com.gmail.aosoan.util.AoLog;

public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        AoLog.logDebug("ENTERED");

        super.onCreate(savedInstanceState);

        Intent intent;

        intent = new Intent(this, SubjectsActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AoLog.logDebug("EXITING");
    }
}
