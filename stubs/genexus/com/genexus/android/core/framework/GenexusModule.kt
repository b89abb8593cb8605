// Stand-in for the GeneXus Android core (the host): only what this module calls.
package com.genexus.android.core.framework

import android.content.Context

interface GenexusModule {
    fun initialize(context: Context?)
}

/** A GenexusModule delivered on demand, in a feature module. */
interface DynamicModule : GenexusModule
