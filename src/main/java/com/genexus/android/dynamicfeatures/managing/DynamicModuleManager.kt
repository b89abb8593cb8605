/*
 * Manages on-demand feature modules through Play Core's SplitInstallManager and allows only one
 * installation at a time. install stores the caller's callback and module list, registers
 * onUpdateListener and starts the request. onSuccessListener records the session id, and
 * onUpdateListener turns that session's status updates into onSuccess or onFailure. Those notify
 * the callback and reset all shared state through onFinish. initialize resolves a module name to a
 * class name, finds an instance via ServiceLoader or a Kotlin object, and calls its initialize
 * with the stored context.
 */
package com.genexus.android.dynamicfeatures.managing

import android.content.Context
import com.genexus.android.core.base.services.IDynamicModules
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.framework.DynamicModule
import com.genexus.android.core.superapps.dynamic.OnModuleInstallationCallback
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.splitinstall.SplitInstallException
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus.CANCELED
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus.DOWNLOADING
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus.FAILED
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus.INSTALLED
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION
import java.util.ServiceLoader

class DynamicModuleManager(private val context: Context) : IDynamicModules {

    private val manager = SplitInstallManagerFactory.create(context)
    private val loader = DynamicModuleLoader()
    /**
     * Non-null while an installation is running, and install refuses to start another until
     * onFinish clears it.
     */
    private var currentlyInstallingModules: List<String>? = null
    /**
     * Stays null until the install task succeeds, and onUpdateListener ignores every update while
     * it is null.
     */
    private var currentSessionId: Int? = null
    private var callback: OnModuleInstallationCallback? = null

    private val onSuccessListener = OnSuccessListener<Int> { sessionId ->
        Services.Log.debug(TAG, "Successfully acquired session id '$sessionId'")
        currentSessionId = sessionId
    }
    private val onFailureListener = OnFailureListener { exception ->
        Services.Log.error(TAG, "Failed to download dynamic module", exception)
        onFailure()

        // onFailure has already reset the state here, so the error code only selects the
        // active-sessions case below, which just logs sessions still downloading.
        val errorCode = (exception as SplitInstallException).errorCode
        when (errorCode) {
            SplitInstallErrorCode.ACTIVE_SESSIONS_LIMIT_EXCEEDED -> {
                checkForActiveDownloads()
            }
        }
    }
    private val onUpdateListener = SplitInstallStateUpdatedListener { state ->
        val newSessionId = state.sessionId()
        // Drops updates for other sessions and updates that arrive before the session id is known
        // or after onFinish cleared it. This also stops a later CANCELED update, caused by the
        // cancel below, from being reported a second time.
        if (currentSessionId == null || newSessionId != currentSessionId) {
            Services.Log.debug(TAG, "Received session id '$newSessionId' doesn't belong to the current installation process '$currentSessionId'")
            return@SplitInstallStateUpdatedListener
        }

        Services.Log.debug(TAG, "Got an update for session '$currentSessionId':")
        when (state.status()) {
            REQUIRES_USER_CONFIRMATION -> {
                Services.Log.debug(TAG, "Download requires user confirmation")
                // The user is never asked to confirm. The session is cancelled and the
                // installation is reported as failed.
                manager.cancelInstall(currentSessionId!!)
                onFailure()
            }
            DOWNLOADING -> {
                // Progress is only logged, and the callback receives no progress.
                val progress = state.bytesDownloaded()
                val totalBytes = state.totalBytesToDownload()
                Services.Log.debug(TAG, "Downloading module - $progress out of $totalBytes")
            }
            INSTALLED -> {
                Services.Log.debug(TAG, "Module successfully installed")
                onSuccess()
            }
            FAILED -> {
                Services.Log.debug(TAG, "Failed to download module")
                onFailure()
            }
            CANCELED -> {
                Services.Log.debug(TAG, "Module installation canceled")
                onFailure()
            }
            else -> {
                Services.Log.debug(TAG, "Session '$currentSessionId' status is: ${state.status()} ($state)")
            }
        }
    }

    override fun isInstalled(moduleName: String): Boolean {
        // Tests membership in the manager's installed module names, so the name must match
        // exactly.
        return manager.installedModules.contains(moduleName)
    }

    override fun install(moduleName: String, callback: OnModuleInstallationCallback) {
        install(listOf(moduleName), callback)
    }

    override fun install(moduleNames: List<String>, callback: OnModuleInstallationCallback) {
        // A second call during an installation throws rather than queuing. The empty-list case
        // below comes after this check, so it throws during an installation as well.
        if (currentlyInstallingModules != null) {
            throw IllegalStateException("There is already an installation in progress")
        }
        // An empty request succeeds at once without contacting the manager and leaves no state
        // behind.
        if (moduleNames.isEmpty()) {
            callback.onModuleInstallationSuccessful(moduleNames)
            return
        }
        this.callback = callback
        currentlyInstallingModules = moduleNames

        val requestBuilder = SplitInstallRequest.newBuilder()
        for (m in moduleNames) {
            requestBuilder.addModule(m)
        }

        val installRequest = requestBuilder.build()
        // The listener is registered before the install starts so that updates for the new session
        // can reach it, and onFinish unregisters it.
        manager.registerListener(onUpdateListener)
        manager.startInstall(installRequest)
            .addOnSuccessListener(onSuccessListener)
            .addOnFailureListener(onFailureListener)
    }

    override fun uninstall(moduleName: String) {
        uninstall(listOf(moduleName))
    }

    override fun uninstall(moduleNames: List<String>) {
        // A deferred uninstall only queues the removal, and nothing here waits for it or reports a
        // result.
        manager.deferredUninstall(moduleNames)
    }

    override fun initialize(moduleName: String): Boolean {
        // An unknown name returns false without any class loading.
        val className = loader.availableDynamicModules[moduleName] ?: return false

        var dynModule: DynamicModule? = null

        // First instantiate with the ServiceLoader
        for (module in ServiceLoader.load(DynamicModule::class.java, DynamicModule::class.java.classLoader)) {
            // Matching is by substring: a provider is picked if its fully qualified class name
            // occurs anywhere in the stored class name.
            if (className.contains(module::class.java.name)) {
                dynModule = module
                break
            }
        }

        // If it was not found (null), instantiate with reflection
        if (dynModule == null) {
            dynModule = try {
                // objectInstance is null for a class that is not a Kotlin object. That leads to
                // the false return below, just like a missing class.
                Class.forName(className).kotlin.objectInstance as DynamicModule?
            } catch (e: ClassNotFoundException) {
                Services.Log.error(TAG, "Failed to load dynamic module class", e)
                null
            }
        }

        // if it's still null, fail
        if (dynModule == null)
            return false

        // The module is initialized with the context that was given to this manager.
        dynModule.initialize(context)
        return true
    }

    private fun onSuccess() {
        // The list falls back to empty if the state was already cleared.
        callback?.onModuleInstallationSuccessful(currentlyInstallingModules ?: emptyList())
        onFinish()
    }

    private fun onFailure() {
        callback?.onModuleInstallationFailed(currentlyInstallingModules ?: emptyList())
        onFinish()
    }

    /**
     * Resetting all three fields is what lets install accept the next request.
     */
    private fun onFinish() {
        manager.unregisterListener(onUpdateListener)
        currentSessionId = null
        currentlyInstallingModules = null
        callback = null
    }

    private fun checkForActiveDownloads() {
        // Runs asynchronously and only logs downloading sessions. The failed install has already
        // been reported, and a failed query is ignored.
        manager.sessionStates.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }
            for (state in task.result) {
                if (state.status() == DOWNLOADING) {
                    Services.Log.debug(TAG, "There is currently an installation in progress")
                }
            }
        }
    }

    companion object {
        const val TAG = "DynamicModuleManager"
    }
}
