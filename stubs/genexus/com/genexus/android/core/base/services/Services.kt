// Stand-in for the GeneXus Android core, the host: only what the module calls.
package com.genexus.android.core.base.services

import com.genexus.android.core.application.LifecycleListeners
import com.genexus.android.core.superapps.dynamic.OnModuleInstallationCallback

interface IApplication {
    val androidApplication: android.app.Application
}

interface IDynamicModules {
    fun isInstalled(moduleName: String): Boolean
    fun install(moduleName: String, callback: OnModuleInstallationCallback)
    fun install(moduleNames: List<String>, callback: OnModuleInstallationCallback)
    fun uninstall(moduleName: String)
    fun uninstall(moduleNames: List<String>)
    fun initialize(moduleName: String): Boolean
}

object Services {

    object SuperApps {
        val settings = Settings()

        class Settings(var checkDynamicDependencies: Boolean = false)
    }

    object Application : IApplication {
        override lateinit var androidApplication: android.app.Application
        val servicesLinker = ServicesLinker()
        val lifecycle = Lifecycle()

        class ServicesLinker {
            var dynamicModules: IDynamicModules? = null

            fun connectDynamicModules(modules: IDynamicModules) {
                dynamicModules = modules
            }
        }

        class Lifecycle {
            val applicationListeners = mutableListOf<LifecycleListeners.Application>()
            val activityListeners = mutableListOf<LifecycleListeners.Activity>()

            fun registerApplicationLifecycleListener(listener: LifecycleListeners.Application) = applicationListeners.add(listener)

            fun addActivityListener(listener: LifecycleListeners.Activity) = activityListeners.add(listener)
        }
    }

    object Log {
        fun debug(tag: String, message: String) = android.util.Log.d(tag, message)

        fun error(tag: String, message: String, throwable: Throwable) = android.util.Log.e(tag, message, throwable)
    }
}
