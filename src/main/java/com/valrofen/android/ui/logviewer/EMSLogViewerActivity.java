/*
 * Lists the lines RennozoLog holds, building a new adapter on every resume so that lines logged
 * while the screen was away appear, and scrolls to the end.
 */
package com.valrofen.android.ui.logviewer;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.rennozo.android.log.RennozoLog;

/**
 * The app's recent log lines, newest last.
 */
public class EMSLogViewerActivity extends EMPBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_viewer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ListView list = (ListView) findViewById(R.id.logList);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.item_log_line, RennozoLog.getLines()));
        // Selecting the row at count minus one brings the newest line into view.
        list.setSelection(list.getCount() - 1);
    }
}
