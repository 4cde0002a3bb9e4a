/*
 * Runs a press-and-hold unlock: each run fades the unlock button from half to full opacity over
 * one second, then either reposts itself on the handler or clears the hold and unlocks the screen.
 */
package com.pelvotix.music

import android.os.Handler
import java.util.concurrent.atomic.AtomicReference

class MainActivitySetupScreenLockUpdateProgressClosure internal constructor(
    private val holdActive: AtomicReference<Boolean?>,
    private val activity: MainActivity,
    private val holdStartTime: AtomicReference<Long?>,
    private val holdHandler: Handler
) : Runnable {
    override fun run() {
        // A null flag counts as inactive, which stops the loop and restores full opacity.
        if (holdActive.get() != true) {
            activity.unlockButton.alpha = 1.0f
            return
        }
        
        val elapsed = System.currentTimeMillis() - (holdStartTime.get() ?: 0L)
        val progress = (elapsed / 1000f).coerceIn(0f, 1f) // 1000ms -> 0.0 to 1.0
        
        // Alpha ramp from 0.5 to 1.0
        val alpha = 0.5f + (progress * 0.5f)
        // Holding for 500 ms gives progress 0.5 and alpha 0.75.
        activity.unlockButton.alpha = alpha
        
        if (progress >= 1.0f) {
            holdActive.set(false)
            activity.unlockButton.alpha = 1.0f
            activity.setScreenLocked(false)
        } else {
            holdHandler.postDelayed(this, 16L) // ~60fps
        }
    }
}
