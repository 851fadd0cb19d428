// Stands in for ActionBarSherlock 4.4.0's SherlockFragmentActivity, which is served only as an apklib whose
// sources do not compile against SDK 35. BaseActivity uses nothing of it beyond support-v4's FragmentActivity,
// so here it is just that.
package com.actionbarsherlock.app;

import android.support.v4.app.FragmentActivity;

public class SherlockFragmentActivity extends FragmentActivity {
}
