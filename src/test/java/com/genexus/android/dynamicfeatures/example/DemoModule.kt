package com.genexus.android.dynamicfeatures.example

import android.content.Context
import com.genexus.android.core.framework.DynamicModule

/** Stands for an app's feature module: listed as "demo" in dynamic_modules.properties. */
object DemoModule : DynamicModule {
    var context: Context? = null

    override fun initialize(context: Context?) {
        this.context = context
        println("DemoModule.initialize ran with $context")
    }
}
