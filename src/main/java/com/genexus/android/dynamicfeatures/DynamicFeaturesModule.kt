/*
 * When super-app settings enable dynamic dependency checking, this connects a DynamicModuleManager
 * to the services linker and registers the application and activity lifecycle hooks. With the
 * setting off, initialize does nothing.
 */
package com.genexus.android.dynamicfeatures

import android.content.Context
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.framework.GenexusModule
import com.genexus.android.dynamicfeatures.hooks.ApplicationLifecycleListener
import com.genexus.android.dynamicfeatures.hooks.AttachBaseContextCallback
import com.genexus.android.dynamicfeatures.managing.DynamicModuleManager

class DynamicFeaturesModule : GenexusModule {

    override fun initialize(context: Context?) {
        if (Services.SuperApps.settings.checkDynamicDependencies)
        {
            // The context must be non-null whenever the setting is on, because the !! assertion
            // throws on null.
            Services.Application.servicesLinker.connectDynamicModules(DynamicModuleManager(context!!))
            Services.Application.lifecycle.apply {
                registerApplicationLifecycleListener(ApplicationLifecycleListener())
                addActivityListener(AttachBaseContextCallback())
            }
        }
    }
}
