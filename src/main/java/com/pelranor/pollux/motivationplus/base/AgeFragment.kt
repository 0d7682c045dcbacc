/*
 * Shows the user's age as a live counter with a staged fade-in and a background track, and swaps
 * in StartingFragment when the user taps. onViewCreated hides the age texts and back button,
 * starts the track, starts a self-reposting Runnable on ageUpdateHandler that writes the age into
 * two TextViews, and begins the reveal. The reveal chains label, then integer, then fraction
 * through animation callbacks, and the fraction's start also launches the back-button slide-in.
 * transitionInProgress is shared by the exit fade and the delayed back-button reveal.
 */
package com.pelranor.pollux.motivationplus.base

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.daimajia.androidanimations.library.Techniques
import com.nineoldandroids.animation.Animator
import com.pelranor.pollux.motivationplus.AgeHandler
import com.pelranor.pollux.motivationplus.AnimationHelper
import com.pelranor.pollux.motivationplus.R
import com.pelranor.pollux.motivationplus.ui.MyAnimationListener
import com.pelranor.pollux.motivationplus.utils.PrefsManager
import org.jetbrains.anko.find
import org.jetbrains.anko.onClick

class AgeFragment : Fragment() {

    /**
     * Created on first use in playSound, when activity is available; the same instance is stopped
     * in onPause and released in onDestroy.
     */
    val mediaPlayer : MediaPlayer by lazy { MediaPlayer.create(activity, R.raw.track) }
    /**
     * Created on the main thread from onViewCreated, so its posts run there. The age loop and the
     * back-button delay share it, so the single removeCallbacksAndMessages(null) in onDestroyView
     * cancels both.
     */
    val ageUpdateHandler : Handler by lazy { Handler() }
    val updateFrequencyMs : Long = 50
    val animationHelper : AnimationHelper by lazy { AnimationHelper() }
    /**
     * Set only by showPickerFragmentSmoothly and never reset here; it ignores repeated taps and
     * stops the delayed back-button reveal.
     */
    var transitionInProgress = false

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping anywhere on the time view and tapping the back button both start the same exit
        // transition.
        view!!.find<View>(R.id.time_view_main).onClick{ showPickerFragmentSmoothly() }
        view.find<AppCompatButton>(R.id.main_back_button).onClick{ showPickerFragmentSmoothly() }

        // Hidden so that each FadeIn starts from nothing; each view is made visible in its own
        // animation's onAnimationStart.
        view.find<TextView>(R.id.time_view_age_int).visibility = View.INVISIBLE
        view.find<TextView>(R.id.time_view_age_float).visibility = View.INVISIBLE
        view.find<AppCompatButton>(R.id.main_back_button).visibility = View.INVISIBLE

        playSound()
        // Age updates start before showAge, so the texts already hold values when they fade in.
        startAgeUpdates()
        showAge()
    }

    private fun playSound() {
        mediaPlayer.start()
    }

    override fun onPause() {
        super.onPause()
        // Stops the track when the fragment leaves the foreground; the player is released later in
        // onDestroy.
        mediaPlayer.stop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Ends the age updates and the back button's wait along with the view.
        ageUpdateHandler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer.release()
    }

    private fun startAgeUpdates() {
        // The first run happens synchronously through run(), so the texts are filled before
        // onViewCreated returns; later runs come from ageUpdateHandler.
        val ageHandler = AgeHandler(PrefsManager(activity))
        // Refreshes the displayed age and reschedules itself every updateFrequencyMs
        object : Runnable {
            override fun run() {
                // The value supplies the integer and fractional parts as separate strings,
                // ageBeforeDot and ageAfterDot, for the two TextViews.
                val doubleAge = ageHandler.getAgeDoubleRepresentation()
                // Skips the text update if the view is gone, though onDestroyView removes this loop
                // along with the view.
                if (view?.findViewById<TextView>(R.id.time_view_age_int) != null &&
                        view?.findViewById<TextView>(R.id.time_view_age_float) != null) {
                    view!!.findViewById<TextView>(R.id.time_view_age_int)
                        .text = doubleAge.ageBeforeDot
                    view!!.findViewById<TextView>(R.id.time_view_age_float)
                        .text = doubleAge.ageAfterDot
                }
                // Reposts this same Runnable, so updates repeat every 50 ms (20 per second) until
                // onDestroyView removes it.
                ageUpdateHandler.postDelayed(this, updateFrequencyMs)
            }
        }.run()
    }

    private fun showAge() {
        // Each step starts in the previous step's onAnimationEnd: label 2000 ms, then integer 2000
        // ms, then fraction 2600 ms, so the fraction begins about 4000 ms after this call.
        animationHelper.animateNullSafe(view!!.findViewById(R.id.time_view_age_label), Techniques.FadeIn, 2000,
            object: MyAnimationListener() {
                override fun onAnimationEnd(animation: Animator?) {
                    showIntAge()
                }
            })
    }

    private fun showIntAge() {
        // view is null if it was destroyed during the previous fade; animateNullSafe then starts nothing.
        animationHelper.animateNullSafe(view?.findViewById(R.id.time_view_age_int), Techniques.FadeIn, 2000,
            object: MyAnimationListener() {
                override fun onAnimationStart(animation: Animator?) {
                    view!!.findViewById<TextView>(R.id.time_view_age_int).visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator?) {
                    showFloatAge()
                }
            })
    }

    private fun showFloatAge() {
        animationHelper.animateNullSafe(view?.findViewById(R.id.time_view_age_float), Techniques.FadeIn, 2600,
                object: MyAnimationListener() {
                    override fun onAnimationStart(animation: Animator?) {
                        view!!.findViewById<TextView>(R.id.time_view_age_float).visibility = View.VISIBLE
                        // The back-button sequence is started from the fraction's animation start,
                        // not from its end.
                        showBackButton()
                    }
                })
    }

    private fun showPickerFragmentSmoothly(){
        if (!transitionInProgress) {
            transitionInProgress = true
            // Both fades last 1000 ms, but only the time view's end triggers the replacement.
            animationHelper.animateNullSafe(view!!.findViewById(R.id.main_back_button), Techniques.FadeOut, 1000)
            animationHelper.animateNullSafe(view!!.findViewById(R.id.time_view_main), Techniques.FadeOut, 1000,
                    object : MyAnimationListener() {
                        override fun onAnimationEnd(animation: Animator?) {
                            showPickerFragment()
                        }
                    })
        }
    }

    private fun showBackButton() {
        animationHelper.animateNullSafe(view!!.findViewById(R.id.main_back_button), Techniques.SlideInRight, 1500, 3500,
            object : MyAnimationListener() {
                override fun onAnimationStart(animation: Animator?) {
                    // Visibility comes from a separate 3600 ms post, and only if no exit has
                    // started, so a tap during the wait keeps the button hidden.
                    ageUpdateHandler.postDelayed(object : Runnable {
                        override fun run() {
                            if (!transitionInProgress) {
                                view!!.findViewById<AppCompatButton>(R.id.main_back_button).visibility = View.VISIBLE
                            }
                        }
                    }, 3600)
                }
            })
    }

    private fun showPickerFragment(){
        // activity is null if the fragment was detached before the fade ended.
        // commitAllowingStateLoss lets the replacement go through even after the activity saved
        // its state.
        if(activity != null && activity!!.supportFragmentManager != null) {
            val transaction = activity!!.supportFragmentManager.beginTransaction()
            transaction.replace(R.id.main_container, StartingFragment())
            transaction.commitAllowingStateLoss()
        }
    }
}
