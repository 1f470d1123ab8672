package com.pelmeria;

import android.app.Activity;

// Stand-in for the host app's launcher activity, its app runtime: the library starts it after a sync
public class MainActivity extends Activity {
}
