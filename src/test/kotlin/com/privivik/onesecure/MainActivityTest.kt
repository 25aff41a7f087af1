/*
 * Builds MainActivity under Robolectric after storing two connections, with the first made active,
 * and reads every text on the screen. The active row must end in "current" and the other row must
 * not. Tapping the second row must make it the stored active connection and start DevicesActivity.
 */
package com.privivik.onesecure

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun listsConnectionsAndOpensTheTappedOne() {
        val c = RuntimeEnvironment.getApplication()
        Store.add(c, Server("Home", "10.0.0.5", 80, 554, "u", "p", false, "nvr"))
        Store.add(c, Server("Shop", "10.0.0.6", 80, 554, "u", "p", false, "rtsp"))
        Store.setActive(c, 0)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = a.window.decorView
        val texts = Host.texts(root)
        assertTrue(texts.toString(), texts.any { it.startsWith("Home") && it.endsWith("current") })
        assertTrue(texts.any { it.startsWith("Shop") && !it.endsWith("current") })
        // The row is found by its exact label: the name and the upper-case kind joined by a spaced
        // middle dot. Any change to that format breaks this lookup.
        Host.button(root, "Shop  ·  RTSP").performClick()
        assertEquals(1, Store.activeIndex(c))
        val next = shadowOf(a).nextStartedActivity
        assertEquals(DevicesActivity::class.java.name, next.component!!.className)
        assertEquals("Shop", Store.forIntent(c, Intent())?.name)
    }
}
