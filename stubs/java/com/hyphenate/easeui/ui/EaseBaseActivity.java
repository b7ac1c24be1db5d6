// Stand-in for Hyphenate EaseUI: the base activity of the EaseUI screens (a FragmentActivity, so
// a subclass may set its content view before super.onCreate).
package com.hyphenate.easeui.ui;

import android.support.v4.app.FragmentActivity;

public class EaseBaseActivity extends FragmentActivity {
}
