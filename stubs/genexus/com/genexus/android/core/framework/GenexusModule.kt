// Stand-in for the GeneXus Android core, the host: only what the module calls.
package com.genexus.android.core.framework

import android.content.Context

interface GenexusModule {
    fun initialize(context: Context?)
}

interface DynamicModule : GenexusModule
