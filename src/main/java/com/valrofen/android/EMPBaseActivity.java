package com.valrofen.android;

import android.support.v4.app.FragmentActivity;

public class EMPBaseActivity extends FragmentActivity {
}
