/*
 * Runs the dynamic-features module end to end under Robolectric and prints each step instead of
 * asserting it. loadAsHost plays the host: it sets the settings flag and the Android application
 * on the Services singletons, initializes DynamicFeaturesModule, and returns whatever
 * IDynamicModules that step linked. The test then calls the registered lifecycle listeners. It
 * installs, checks, initializes and uninstalls the demo module and an unlisted one, idling the
 * main looper after each install so the asynchronous callback runs. The module test uses
 * DemoModule and PrintingCallback too.
 */
package com.genexus.android.dynamicfeatures

import android.app.Activity
import android.app.Application
import android.content.Context
import com.genexus.android.core.base.services.IDynamicModules
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.framework.DynamicModule
import com.genexus.android.core.superapps.dynamic.OnModuleInstallationCallback
import com.genexus.android.dynamicfeatures.managing.DynamicModuleLoader
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Stands for an app's feature module: "demo" in dynamic_modules.properties. */
object DemoModule : DynamicModule {
    /**
     * Holds the context from the latest initialize call; because this is an object, the value
     * stays set from one test to the next.
     */
    var context: Context? = null

    override fun initialize(context: Context?) {
        this.context = context
    }
}

class PrintingCallback : OnModuleInstallationCallback {
    /**
     * Keeps each outcome in call order, for example "installed [demo, missing]", so tests can
     * compare the whole sequence at once.
     */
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
    // Services are singletons, so a module set linked by an earlier call is returned here even
    // when this call links none.
    return Services.Application.servicesLinker.dynamicModules
}

/** The start: the host's part, then each of the module's calls on the demo module, printing its result. */
@RunWith(RobolectricTestRunner::class)
class DynamicFeaturesExample {

    @Test
    fun run() {
        val modules = loadAsHost(RuntimeEnvironment.getApplication())!!
        val lifecycle = Services.Application.lifecycle
        println("register: $modules, ${lifecycle.applicationListeners + lifecycle.activityListeners}")
        lifecycle.applicationListeners.forEach { it.onApplicationCreated(Services.Application) }
        lifecycle.activityListeners.forEach { it.onAttachBaseContext(Robolectric.buildActivity(Activity::class.java).get()) }
        println("called the application and activity listeners")

        val callback = PrintingCallback()
        println("isInstalled(demo): ${modules.isInstalled("demo")}\ninstall(demo):")
        modules.install("demo", callback)
        // install only starts the work; idling the main looper runs the stubbed session so the
        // callback prints before isInstalled is read again.
        ShadowLooper.idleMainLooper()
        println("isInstalled(demo): ${modules.isInstalled("demo")}")
        println("initialize(demo): ${modules.initialize("demo")}")
        println("initialize(unlisted): ${modules.initialize("unlisted")}\ninstall(unlisted):")
        // unlisted has no entry in dynamic_modules.properties, so the Play Store stub rejects it
        // and the callback prints failed [unlisted].
        modules.install("unlisted", callback)
        ShadowLooper.idleMainLooper()
        modules.uninstall("demo")
        println("uninstall(demo), then isInstalled(demo): ${modules.isInstalled("demo")}")
        println("getModule(demo): ${DynamicModuleLoader().getModule<DemoModule>("demo")}")
    }
}
