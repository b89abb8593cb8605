package com.genexus.android.dynamicfeatures.managing

import java.util.Properties

/** The app's dynamic modules: module name to the class name of its DynamicModule. */
class DynamicModulesSet {

    /**
     * If the class loader or the resource is missing, the set stays empty and every get returns
     * null.
     */
    private val modules = Properties().apply {
        DynamicModulesSet::class.java.classLoader?.getResourceAsStream("dynamic_modules.properties")?.use { load(it) }
    }

    operator fun get(moduleName: String): String? = modules.getProperty(moduleName)
}
