// Stand-in for the GeneXus Android core, the host: only what the module calls.
package com.genexus.android.core.application

import com.genexus.android.core.base.services.IApplication

object LifecycleListeners {

    interface Application {
        fun onApplicationCreated(application: IApplication)
    }

    interface Activity {
        fun onAttachBaseContext(activity: android.app.Activity)
    }
}
