// Stand-in for the Play Store, which the Robolectric device lacks: SplitInstallManagerFactory hands out this
// manager, which installs the modules that the app ships (DynamicModulesSet) and fails the others.
package playstore

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.genexus.android.dynamicfeatures.managing.DynamicModulesSet
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.splitinstall.SplitInstallException
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

private val shippedModules = DynamicModulesSet()
private val installedModules = mutableSetOf<String>()
private val listeners = mutableSetOf<SplitInstallStateUpdatedListener>()
private var lastSessionId = 0

private fun startInstall(modules: List<String>): Any {
    // Unlike Play Core, a module not listed in DynamicModulesSet fails the request with
    // MODULE_UNAVAILABLE, and listed ones count as installed with no download.
    if (modules.any { shippedModules[it] == null }) {
        return Tasks.forException<Int>(SplitInstallException(SplitInstallErrorCode.MODULE_UNAVAILABLE))
    }
    val sessionId = ++lastSessionId
    // The states follow the Task's success listener, which is posted when it is added
    val main = Handler(Looper.getMainLooper())
    main.post {
        main.post {
            update(sessionId, SplitInstallSessionStatus.DOWNLOADING, modules)
            installedModules.addAll(modules)
            update(sessionId, SplitInstallSessionStatus.INSTALLED, modules)
        }
    }
    return Tasks.forResult(sessionId)
}

private fun update(sessionId: Int, status: Int, modules: List<String>) {
    val state = SplitInstallSessionState.create(sessionId, status, 0, 0, 0, modules, emptyList())
    listeners.toList().forEach { it.onStateUpdate(state) }
}

// Tests only: the last session's download fails
fun failLastDownload() = update(lastSessionId, SplitInstallSessionStatus.FAILED, emptyList())

@Implements(SplitInstallManagerFactory::class)
class ShadowSplitInstallManagerFactory {

    companion object {
        /**
         * Other manager methods, such as cancelInstall, throw UnsupportedOperationException here,
         * and deferredUninstall drops modules at once, not later in the background as Play Core
         * does.
         */
        @JvmStatic
        @Implementation
        fun create(context: Context) = Proxy.newProxyInstance(
            SplitInstallManager::class.java.classLoader, arrayOf(SplitInstallManager::class.java)
        ) { _, method, args ->
            when (method.name) {
                "startInstall" -> startInstall((args[0] as SplitInstallRequest).moduleNames)
                "getInstalledModules" -> installedModules
                "deferredUninstall" -> Tasks.forResult(null).also { installedModules.removeAll(args[0] as List<*>) }
                "registerListener" -> listeners.add(args[0] as SplitInstallStateUpdatedListener)
                "unregisterListener" -> listeners.remove(args[0])
                else -> throw UnsupportedOperationException(method.name)
            }
        } as SplitInstallManager
    }
}
