package com.genexus.android.dynamicfeatures

import android.app.Application
import android.content.Context
import com.genexus.android.core.base.services.IDynamicModules
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.framework.DynamicModule
import com.genexus.android.core.superapps.dynamic.OnModuleInstallationCallback

/** Stands for an app's feature module: "demo" in dynamic_modules.properties. */
object DemoModule : DynamicModule {
    var context: Context? = null

    override fun initialize(context: Context?) {
        this.context = context
        println("  DemoModule.initialize ran with $context")
    }
}

class PrintingCallback : OnModuleInstallationCallback {
    val results = mutableListOf<String>()

    override fun onModuleInstallationSuccessful(moduleNames: List<String>) = print("installed $moduleNames")

    override fun onModuleInstallationFailed(moduleNames: List<String>) = print("failed $moduleNames")

    private fun print(result: String) {
        println("  callback: $result")
        results += result
    }
}

/** The host's part: loads the module and returns what it linked. */
fun loadAsHost(app: Application, checkDynamicDependencies: Boolean = true): IDynamicModules? {
    Services.SuperApps.settings.checkDynamicDependencies = checkDynamicDependencies
    Services.Application.androidApplication = app
    DynamicFeaturesModule().initialize(app)
    return Services.Application.servicesLinker.dynamicModules
}
