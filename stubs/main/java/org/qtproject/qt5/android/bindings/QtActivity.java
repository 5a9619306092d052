// Stand-in for Qt 5's QtActivity, the host that loads the app's C++ side; no registry serves it.
// It is a plain Android activity and adds nothing.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
