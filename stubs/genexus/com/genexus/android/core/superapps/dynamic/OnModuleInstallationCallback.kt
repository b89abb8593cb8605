// Stand-in for the GeneXus Android core, the host: only what the module calls.
package com.genexus.android.core.superapps.dynamic

interface OnModuleInstallationCallback {
    fun onModuleInstallationSuccessful(moduleNames: List<String>)
    fun onModuleInstallationFailed(moduleNames: List<String>)
}
