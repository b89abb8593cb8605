/*
 * Installs SplitCompat on the Android application once the application-created event arrives, so
 * code from installed split modules can be reached.
 */
package com.genexus.android.dynamicfeatures.hooks

import com.genexus.android.core.application.LifecycleListeners
import com.genexus.android.core.base.services.IApplication
import com.google.android.play.core.splitcompat.SplitCompat

class ApplicationLifecycleListener : LifecycleListeners.Application {

    override fun onApplicationCreated(application: IApplication) {
        SplitCompat.install(application.androidApplication)
    }
}
