/*
 * Shows a live countdown to a tile's target date and refreshes the text about once per second on
 * the main looper. bindModel stores the target time in the shared calendar field, draws the text
 * at once and schedules the next refresh. Each handler message redraws the text and schedules the
 * next one, so the loop keeps running until unbindModel or onPause removes the pending message;
 * onResume starts it again. updateCountdown both sets the text and returns the whole-second time
 * at which the next message should fire.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.R
import com.veldevan.shop.databinding.TileCountdownBinding
import com.veldevan.shop.model.TileType
import com.veldevan.shop.profiler.Profiler
import com.veldevan.shop.service.ProfilerService
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import java.util.Calendar

class CountdownViewHolder(context: Context, parent: ViewGroup) : ModelViewHolder<TileModelHolder>(context, parent, R.layout.tile_countdown), LifecycleListener {

    companion object {
        private val performanceProfiler: PerformanceProfiler? = PerformanceProfiler.forClass(javaClass)
        private val profiler: Profiler? = ProfilerService.instance.findProfiler(javaClass)

        // ----------------------------------------------------
        // View Holder Factory
        // ----------------------------------------------------

        fun createViewHolderFactory(): ViewHolderFactory<ModelViewHolder<TileModelHolder>> {
            return object : ViewHolderFactory<ModelViewHolder<TileModelHolder>> {

                /**
                 * The adapter matches this ordinal against the model holder's type to pick this
                 * factory.
                 */
                override val type: Int = TileType.Countdown.ordinal

                override fun createViewHolder(context: Context, parent: ViewGroup): ModelViewHolder<TileModelHolder> {
                    return CountdownViewHolder(context, parent)
                }
            }
        }
    }

    private val binding = TileCountdownBinding.bind(itemView)

    private val handler = object : Handler(Looper.getMainLooper()) {

        fun scheduleUpdate(nextUpdate: Calendar) {
            // Drops any pending update first, so repeated binds or resumes leave at most one
            // self-rescheduling loop running.
            removeMessages(0)

            val time = nextUpdate.timeInMillis
            // The delay is measured from now to the next whole second, so it normally falls
            // between 0 and 1000 ms.
            val delay = time - Calendar.getInstance().timeInMillis

            Message.obtain().apply {
                // arg1 carries the scheduled update time in seconds
                what = 0
                // The value is whole epoch seconds; handleMessage passes it back as the "now" for
                // the next redraw.
                arg1 = (time / 1000L).toInt()
                sendMessageDelayed(this, delay)
            }
        }

        override fun handleMessage(msg: Message) {
            // Uses the time the message was due, not the current clock. The redraw and the next
            // schedule form one step, so the loop keeps itself going.
            scheduleUpdate(updateCountdown(msg.arg1))
        }
    }

    /**
     * Holds the target date set in bindModel; updateCountdown reads it on every tick.
     */
    private val calendar = Calendar.getInstance()

    override fun bindModel(newModel: TileModelHolder) {
        performanceProfiler?.start()
        AppHelpers.pushProfiler(profiler)

        super.bindModel(newModel)

        // Bind countdown date to display
        calendar.timeInMillis = newModel.targetDate?.time ?: 0L

        // Bind title
        AppHelpers.showTextOrHide(binding.title, newModel.altText, null, 2)

        // Start countdown by scheduling the first update
        val nextUpdate = updateCountdown((Calendar.getInstance().timeInMillis / 1000L).toInt())
        // Starts the loop. If this line were missing, the text would stay frozen at its first
        // value.
        handler.scheduleUpdate(nextUpdate)

        AppHelpers.popProfiler(profiler)
        performanceProfiler?.end(newModel)
    }

    override fun unbindModel() {
        // Stops the loop so that no later tick writes a countdown into this view after the model
        // is unbound.
        handler.removeMessages(0)

        super.unbindModel()
    }

    fun updateCountdown(nowSeconds: Int): Calendar {
        val targetSeconds = (calendar.timeInMillis / 1000L)

        // Leftover duration until countdown date
        var secondsUntilCount = targetSeconds - nowSeconds
        // A target date in the past is clamped to zero, so it shows "00s" rather than negative
        // parts.
        if (secondsUntilCount < 0) {
            secondsUntilCount = 0
        }

        // Example: 90061 seconds gives 1 day, 1 hour (3661 / 3600), 1 minute and 1 second.
        val days = ((secondsUntilCount / 60L) / 60L) / 24L
        val hours = (((secondsUntilCount % 86400L) / 60L) / 60L)
        val minutes = ((secondsUntilCount % 86400L) % 3600L) / 60L
        val seconds = ((secondsUntilCount % 86400L) % 3600L) % 60L

        // Schedule the next update right after the next whole second
        val nextUpdate = Calendar.getInstance().apply {
            set(Calendar.MILLISECOND, 0)
            // Example: at 12:00:05.300 this gives 12:00:06.000, so ticks line up with second
            // boundaries.
            add(Calendar.SECOND, 1)
        }

        // The largest nonzero unit picks the format, and the day format leaves out seconds; 90061
        // s shows as "01d 01h 01m".
        val countText = when {
            // Case Days
            days > 0 -> "%02dd %02dh %02dm".format(days, hours, minutes)

            // Case Hours
            hours > 0 -> "%02dh %02dm %02ds".format(hours, minutes, seconds)

            // Case Min
            minutes > 0 -> "%02dm %02ds".format(minutes, seconds)

            // Default is Sec
            else -> "%02ds".format(seconds)
        }

        binding.countdownText.setText(countText)

        return nextUpdate
    }

    override fun onPause() {
        handler.removeMessages(0)
    }

    override fun onResume() {
        // Redraws at once with the current time, then resumes ticking after the pause removed the
        // message.
        val nextUpdate = updateCountdown((Calendar.getInstance().timeInMillis / 1000L).toInt())
        handler.scheduleUpdate(nextUpdate)
    }
}
