package com.genexus.android.dynamicfeatures

import android.app.Activity
import com.genexus.android.core.base.services.IDynamicModules
import com.genexus.android.core.base.services.Services
import com.genexus.android.dynamicfeatures.example.DemoModule
import com.genexus.android.dynamicfeatures.hooks.ApplicationLifecycleListener
import com.genexus.android.dynamicfeatures.hooks.AttachBaseContextCallback
import com.genexus.android.dynamicfeatures.managing.DynamicModuleLoader
import com.google.android.play.core.splitcompat.SplitCompat
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DynamicFeaturesModuleTest {

    private val app = RuntimeEnvironment.getApplication()
    private val lifecycle = Services.Application.lifecycle

    /** Joins the module as the host does, and returns what it linked. */
    private fun register(checkDynamicDependencies: Boolean = true): IDynamicModules? {
        Services.SuperApps.settings.checkDynamicDependencies = checkDynamicDependencies
        Services.Application.androidApplication = app
        Services.Application.servicesLinker.dynamicModules = null
        lifecycle.applicationListeners.clear()
        lifecycle.activityListeners.clear()
        DynamicFeaturesModule().initialize(app)
        return Services.Application.servicesLinker.dynamicModules
    }

    @Test
    fun registersOnlyWhenDynamicDependenciesAreChecked() {
        assertNull(register(false))
        assertTrue(lifecycle.applicationListeners.isEmpty() && lifecycle.activityListeners.isEmpty())

        register()!!
        assertTrue(lifecycle.applicationListeners.single() is ApplicationLifecycleListener)
        assertTrue(lifecycle.activityListeners.single() is AttachBaseContextCallback)
    }

    /** SplitCompat keeps its install in a static AtomicReference for the whole run: clears it. */
    private fun uninstallSplitCompat() {
        val installed = SplitCompat::class.java.declaredFields.single { it.type == AtomicReference::class.java }
        installed.isAccessible = true
        (installed.get(null) as AtomicReference<*>).set(null)
    }

    @Test
    fun hooksInstallSplitCompat() {
        register()
        val splitCompatDir = File(app.filesDir, "splitcompat")
        uninstallSplitCompat()
        lifecycle.applicationListeners.single().onApplicationCreated(Services.Application)
        assertTrue(splitCompatDir.isDirectory && splitCompatDir.deleteRecursively())

        uninstallSplitCompat()
        lifecycle.activityListeners.single().onAttachBaseContext(Robolectric.buildActivity(Activity::class.java).get())
        assertTrue(splitCompatDir.isDirectory)
    }

    @Test
    fun initializeStartsOnlyListedModulesWhoseClassExists() {
        val modules = register()!!
        assertTrue(modules.initialize("demo"))
        assertSame(app, DemoModule.context)
        assertFalse(modules.initialize("unlisted"))
        assertFalse(modules.initialize("missing"))
    }

    @Test
    fun getModuleReturnsListedModuleOrNull() {
        val loader = DynamicModuleLoader()
        assertSame(DemoModule, loader.getModule<DemoModule>("demo"))
        assertNull(loader.getModule<DemoModule>("unlisted"))
    }
}
