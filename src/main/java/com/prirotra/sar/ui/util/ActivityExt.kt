/*
 * Lets code that holds only a Context, possibly wrapped several times, reach the Activity it
 * belongs to.
 */
package com.prirotra.sar.ui.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** Walks a [android.content.Context] up its [ContextWrapper] chain to the owning [Activity]. */
fun Context.findActivity(): Activity {
    var ctx: Context = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    // Reached when the chain holds no Activity, so the call fails instead of returning null.
    throw IllegalStateException("No Activity found in context chain")
}
