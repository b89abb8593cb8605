/*
 * Checks, under Robolectric with the Play Store stub, that DynamicFeaturesModule registers its
 * SplitCompat listeners only when dynamic dependencies are checked. It also checks that install,
 * uninstall, initialize and getModule succeed only for modules listed in
 * dynamic_modules.properties. Every test starts from loadAsHost. Services and the stub keep their
 * state in singletons and top-level sets that all tests share, so the first test clears that state
 * before it counts listeners.
 */
package com.genexus.android.dynamicfeatures

import android.app.Activity
import com.genexus.android.core.base.services.Services
import com.genexus.android.dynamicfeatures.hooks.ApplicationLifecycleListener
import com.genexus.android.dynamicfeatures.hooks.AttachBaseContextCallback
import com.genexus.android.dynamicfeatures.managing.DynamicModuleLoader
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import playstore.failLastDownload

@RunWith(RobolectricTestRunner::class)
class DynamicFeaturesModuleTest {

    private val app = RuntimeEnvironment.getApplication()
    private val lifecycle = Services.Application.lifecycle
    /**
     * JUnit builds a new test instance for each method, so results start empty in every test.
     */
    private val callback = PrintingCallback()

    @Test
    fun registersSplitCompatHooksOnlyWhenChecked() {
        // Links and listeners from earlier tests would otherwise survive here and break the null
        // and single() checks.
        Services.Application.servicesLinker.dynamicModules = null
        lifecycle.applicationListeners.clear()
        lifecycle.activityListeners.clear()
        assertNull(loadAsHost(app, false))

        loadAsHost(app)!!
        assertTrue(lifecycle.applicationListeners.single() is ApplicationLifecycleListener)
        assertTrue(lifecycle.activityListeners.single() is AttachBaseContextCallback)

        val splitCompatDir = File(app.filesDir, "splitcompat")
        lifecycle.activityListeners[0].onAttachBaseContext(Robolectric.buildActivity(Activity::class.java).get())
        // The activity hook must create filesDir/splitcompat; deleting the folder lets the next
        // step show that the application hook creates it again.
        assertTrue(splitCompatDir.isDirectory && splitCompatDir.deleteRecursively())
        lifecycle.applicationListeners[0].onApplicationCreated(Services.Application)
        assertTrue(splitCompatDir.isDirectory)
    }

    @Test
    fun installsListedModulesOnly() {
        val modules = loadAsHost(app)!!
        // Both names pass the stub, so one session installs them and the callback reports them
        // together.
        modules.install(listOf("demo", "missing"), callback)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("installed [demo, missing]"), callback.results)
        assertTrue(modules.isInstalled("demo"))

        modules.uninstall("demo")
        assertFalse(modules.isInstalled("demo"))

        modules.install("unlisted", callback)
        ShadowLooper.idleMainLooper()
        // An empty list reports installed [] at once, with no looper idling before the check.
        modules.install(emptyList(), callback)
        assertEquals(listOf("installed [demo, missing]", "failed [unlisted]", "installed []"), callback.results)

        modules.install("demo", callback)
        // A second install of demo while the first session is still pending throws instead of
        // starting a new session.
        assertThrows(IllegalStateException::class.java) { modules.install("demo", callback) }
        // Only these two tasks run, so the stub's inner post, which sends INSTALLED, has not run
        // yet when the failure is sent.
        repeat(2) { ShadowLooper.runMainLooperOneTask() } // the session starts
        // Sends FAILED for the latest session id, which the callback reports with that session's
        // module name.
        failLastDownload()
        assertEquals("failed [demo]", callback.results.last())
    }

    @Test
    fun initializeAndGetModuleFindListedModulesOnly() {
        val modules = loadAsHost(app)!!
        assertTrue(modules.initialize("demo"))
        assertSame(app, DemoModule.context)
        // Only demo initializes; each of the other three names gives false rather than an
        // exception.
        assertFalse(modules.initialize("unlisted"))
        assertFalse(modules.initialize("missing"))
        assertFalse(modules.initialize("plain"))

        // The object itself comes back, not a copy, while names other than demo give null.
        assertSame(DemoModule, DynamicModuleLoader().getModule<DemoModule>("demo"))
        assertNull(DynamicModuleLoader().getModule<DemoModule>("unlisted"))
        assertNull(DynamicModuleLoader().getModule<DemoModule>("plain"))
    }
}
