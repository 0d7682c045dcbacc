/*
 * A start screen that shows a random quote from a string array, lets the user step through quotes
 * with two arrow buttons, and then leads to AgeFragment. onViewCreated hides the views, wires the
 * clicks, picks a random quote and schedules a delayed entrance animation. Quote paging and the
 * exit animation share the animationInProgress flag, so only one of them runs at a time; each
 * clears it in its last animation callback. If no birth year is saved, a date picker opens and
 * then a time picker. Setting or cancelling the time leads to the same exit animation.
 */
package com.pelranor.pollux.motivationplus.base

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.daimajia.androidanimations.library.Techniques
import com.nineoldandroids.animation.Animator
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.pelranor.pollux.motivationplus.AnimationHelper
import com.pelranor.pollux.motivationplus.Const.EVENT
import com.pelranor.pollux.motivationplus.Const.KEY
import com.pelranor.pollux.motivationplus.DialogFactory
import com.pelranor.pollux.motivationplus.R
import com.pelranor.pollux.motivationplus.ui.MyAnimationListener
import com.pelranor.pollux.motivationplus.utils.PrefsManager

import java.util.Random

import kotlin.jvm.Volatile

import kotlinx.android.synthetic.main.fragment_starting.view.*

import org.jetbrains.anko.onClick

class StartingFragment : Fragment(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Read on first use, so the fragment must be attached by then.
     */
    val quotes by lazy { resources.getStringArray(R.array.quotes) }
    /**
     * Index into quotes, null until setRandomQuote runs; the paging methods use !! and so rely on
     * that call happening first.
     */
    @Volatile var quoteNum: Int? = null
    // true once a birth year has been saved
    val dateSet by lazy { prefsManager.getInt(KEY.YEAR) != 0 }

    val prefsManager by lazy { PrefsManager(activity) }
    val animationHelper by lazy { AnimationHelper() }
    val handler by lazy { Handler() }

    /**
     * Set when a quote swap or the exit animation starts, and cleared in that animation's final
     * callback; clicks made in between are ignored.
     */
    var animationInProgress = false

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater!!.inflate(R.layout.fragment_starting, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All four views start invisible so the delayed fade-ins in showViewsAnimated reveal them.
        this.view.starting_quote.visibility = View.INVISIBLE
        this.view.starting_left_button.visibility = View.INVISIBLE
        this.view.starting_right_button.visibility = View.INVISIBLE
        this.view.starting_start_button.visibility = View.INVISIBLE
        this.view.starting_left_button.onClick {
            showNextQuote()
        }
        this.view.starting_right_button.onClick {
            showPreviousQuote()
        }
        setUpButton()
        setRandomQuote()
        showViewsAnimated()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The posted entrance block reads view without null checks, so it must not run after the
        // view is gone.
        handler.removeCallbacksAndMessages(null)
    }

    private fun setUpButton() {
        val button = view.starting_start_button
        button.onClick {
            if (dateSet)
                moveToMainFragment()
            else
                showDatePicker()
        }
        // The label follows dateSet, the same value that decides what a click does.
        button.text = if (dateSet) getString(R.string.my_age) else getString(R.string.start)
    }

    private fun showPreviousQuote() = showQuote(Position.PREVIOUS)

    private fun showNextQuote() = showQuote(Position.NEXT)

    private fun showQuote(position: Position) {
        if (animationInProgress)
            return
        else
            animationInProgress = true

        val isPrevious = position == Position.PREVIOUS

        // Direction follows the arrow: PREVIOUS fades out to the right and back in from the left,
        // and NEXT does the reverse.
        animationHelper.animateNullSafe(view.starting_quote, if (isPrevious)
            Techniques.FadeOutRight else Techniques.FadeOutLeft, 500, object : MyAnimationListener() {
            override fun onAnimationEnd(animation: Animator?) {
                // The text is swapped only after the fade-out ends, so the change is never seen
                // mid-animation. The view is null if it was destroyed during the fade.
                view?.starting_quote?.text = if (isPrevious) getPreviousQuote() else getNextQuote()
                animationHelper.animateNullSafe(view?.starting_quote, if (isPrevious)
                    Techniques.FadeInLeft else Techniques.FadeInRight, 500, object : MyAnimationListener() {
                    override fun onAnimationEnd(animation: Animator?) {
                        animationInProgress = false
                    }
                })
            }
        })
    }

    internal fun getNextQuote(): String {
        // wrap around so the increment below lands on the first quote
        if (quoteNum == quotes.size - 1)
            quoteNum = -1
        // With five quotes and quoteNum 4, it becomes -1 and then 0, returning quotes[0]; from 2
        // it simply becomes 3.
        quoteNum = quoteNum!! + 1
        return quotes[quoteNum!!]
    }

    internal fun getPreviousQuote(): String {
        // wrap around so the decrement below lands on the last quote
        if (quoteNum == 0)
            quoteNum = quotes.size
        // With five quotes and quoteNum 0, it becomes 5 and then 4, returning the last quote.
        quoteNum = quoteNum!! - 1
        return quotes[quoteNum!!]
    }

    private fun moveToMainFragment() {
        if (animationInProgress)
            return
        else
            animationInProgress = true

        // The four 1000 ms fades start together, so only the start button's listener is used to
        // detect that all have finished.
        animationHelper.animateNullSafe(view.starting_quote, Techniques.FadeOutUp, 1000)
        animationHelper.animateNullSafe(view.starting_right_button, Techniques.FadeOutRight, 1000)
        animationHelper.animateNullSafe(view.starting_left_button, Techniques.FadeOutLeft, 1000)
        animationHelper.animateNullSafe(view.starting_start_button, Techniques.FadeOutDown, 1000,
                object : MyAnimationListener() {
                    override fun onAnimationEnd(animation: Animator?) {
                        // The flag is cleared before the replace, so a later return to this
                        // fragment is not blocked.
                        animationInProgress = false
                        setMainFragment()
                    }
                })
    }

    private fun setMainFragment() {
        // The activity is null if the fragment was detached before the fade-out ended, and the fade
        // can end after the activity has saved its state, where a plain commit would throw.
        val fragmentTransaction = (activity ?: return).supportFragmentManager.beginTransaction()
        // Replaces this fragment in the activity's container.
        fragmentTransaction.replace(R.id.main_container, AgeFragment())
        fragmentTransaction.commitAllowingStateLoss()
    }

    private fun showDatePicker() {
        // This fragment receives the chosen date in onDateSet. The dialog is shown on the
        // activity's framework fragment manager, not the support one used by setMainFragment.
        DialogFactory().getDatePickerDialog(context, this).show(activity.fragmentManager, "date_picker")
    }

    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        prefsManager.save(KEY.YEAR, year)
        // The picker's month is zero-based, so January arrives as 0 and is stored as 1.
        prefsManager.save(KEY.MONTH, monthOfYear + 1)
        prefsManager.save(KEY.DAY, dayOfMonth)
        // Tells listeners in the app that the saved birth data changed.
        activity.sendBroadcast(Intent(EVENT.INFO_UPDATED))
        showTimePicker()
    }

    private fun showTimePicker() {
        val timePickerDialog = DialogFactory().getTimePickerDialog(context, this)
        // Cancelling still moves on with only the date saved; HOUR and MINUTE keep whatever values
        // they held before.
        timePickerDialog.setOnCancelListener {
            moveToMainFragment()
        }
        timePickerDialog.show(activity.fragmentManager, "time_picker")
    }

    override fun onTimeSet(view: TimePickerDialog?, hourOfDay: Int, minute: Int, second: Int) {
        // The seconds value is not stored.
        prefsManager.save(KEY.HOUR, hourOfDay)
        prefsManager.save(KEY.MINUTE, minute)
        activity.sendBroadcast(Intent(EVENT.INFO_UPDATED))
        moveToMainFragment()
    }

    private fun setRandomQuote() {
        // nextInt(size) gives 0 through size - 1; an empty quotes array would make it throw.
        quoteNum = Random().nextInt(quotes.size)
        view.starting_quote.text = quotes[quoteNum!!]
    }

    private fun showViewsAnimated() {
        // Waits 500 ms before the entrance animations start; onDestroyView removes the wait.
        handler.postDelayed({
            // Each view becomes visible right before its own fade-in starts, so it does not flash
            // at full opacity.
            view.starting_quote.visibility = View.VISIBLE
            animationHelper.animateNullSafe(view.starting_quote, Techniques.FadeInDown, 1000)
            view.starting_left_button.visibility = View.VISIBLE
            animationHelper.animateNullSafe(view.starting_left_button, Techniques.FadeInLeft, 1000)
            view.starting_right_button.visibility = View.VISIBLE
            animationHelper.animateNullSafe(view.starting_right_button, Techniques.FadeInRight, 1000)
            view.starting_start_button.visibility = View.VISIBLE
            animationHelper.animateNullSafe(view.starting_start_button, Techniques.FadeInUp, 1000)
        }, 500)
    }

    /**
     * Selects the paging direction in showQuote.
     */
    enum class Position {
        NEXT, PREVIOUS;
    }
}
