/*
 * Resolves a dynamic module name to an instance of the requested type. The name maps to a class
 * name, and a ServiceLoader provider whose class name occurs in it wins; failing that, the class's
 * Kotlin object instance is used.
 */
package com.genexus.android.dynamicfeatures.managing

import com.genexus.android.core.base.services.Services
import com.genexus.android.core.framework.DynamicModule
import java.util.ServiceLoader

class DynamicModuleLoader {

    @PublishedApi
    internal val availableDynamicModules = DynamicModulesSet()

    inline fun <reified T : DynamicModule> getModule(moduleName: String): T? {
        val className = availableDynamicModules[moduleName] ?: return null

        val iterator = ServiceLoader.load(T::class.java, T::class.java.classLoader).iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (className.contains(next::class.java.name))
                return next
        }

        try {
            // objectInstance is null for a class that is not an object declaration, so such a
            // class yields null, and a missing class is logged and also yields null.
            return Class.forName(className).kotlin.objectInstance as T?
        } catch (e: ClassNotFoundException) {
            Services.Log.error(DynamicModuleManager.TAG, "Failed to load dynamic module class", e)
            return null
        }
    }
}
