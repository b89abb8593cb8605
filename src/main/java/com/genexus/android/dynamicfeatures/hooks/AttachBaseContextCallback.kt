/*
 * As each activity attaches its base context, installs SplitCompat on it so that code and
 * resources from installed split modules can load.
 */
package com.genexus.android.dynamicfeatures.hooks

import android.app.Activity
import com.genexus.android.core.application.LifecycleListeners
import com.google.android.play.core.splitcompat.SplitCompat

class AttachBaseContextCallback : LifecycleListeners.Activity {

    override fun onAttachBaseContext(activity: Activity) {
        SplitCompat.installActivity(activity)
    }
}
