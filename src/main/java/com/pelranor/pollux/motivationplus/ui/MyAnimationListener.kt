/*
 * Provides an open Animator listener with four empty callbacks, so subclasses override only the
 * animation events they need.
 */
package com.pelranor.pollux.motivationplus.ui

import com.nineoldandroids.animation.Animator

open class MyAnimationListener : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {
    }

    override fun onAnimationEnd(animation: Animator?) {
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
    }
}
