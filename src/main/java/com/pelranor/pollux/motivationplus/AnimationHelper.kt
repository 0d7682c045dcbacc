/*
 * Plays YoYo animation techniques on a view through four overloads that share one builder chain.
 * The overloads add an optional start delay, an optional MyAnimationListener, or both. Any
 * Exception thrown while building or starting the animation is caught and logged under the tag
 * "TAG", so it does not propagate to the caller.
 */
package com.pelranor.pollux.motivationplus

import android.util.Log
import android.view.View
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.pelranor.pollux.motivationplus.ui.MyAnimationListener

class AnimationHelper  {
    /**
     * The view is nullable and handed straight to playOn. Any Exception raised along the way is
     * only logged, not rethrown.
     */
    fun animateNullSafe(view: View?, technique: Techniques, duration: Long) {
        try {
            YoYo.with(technique)
                    .duration(duration)
                    .playOn(view)
        } catch (e: Exception) {
            Log.e("TAG", e.toString())
        }
    }

    //with delay
    fun animateNullSafe(view: View?, technique: Techniques, duration: Long, delay: Long) {
        try {
            YoYo.with(technique)
                    .duration(duration)
                    .delay(delay)
                    .playOn(view)
        } catch (e: Exception) {
            Log.e("TAG", e.toString())
        }
    }

    /**
     * The listener is attached to the builder before playOn, so it is registered before the
     * animation starts.
     */
    fun animateNullSafe(view: View?, technique: Techniques, duration: Long, listener: MyAnimationListener) {
        try {
            YoYo.with(technique)
                    .duration(duration)
                    .withListener(listener)
                    .playOn(view)
        } catch (e: Exception) {
            Log.e("TAG", e.toString())
        }
    }

    //with delay
    fun animateNullSafe(view: View?, technique: Techniques, duration: Long, delay: Long, listener: MyAnimationListener) {
        // Delay and listener are both set on the same builder before playOn starts it.
        try {
            YoYo.with(technique)
                    .duration(duration)
                    .delay(delay)
                    .withListener(listener)
                    .playOn(view)
        } catch (e: Exception) {
            Log.e("TAG", e.toString())
        }
    }
}
