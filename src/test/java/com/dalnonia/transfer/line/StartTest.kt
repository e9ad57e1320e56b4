/*
 * Starts the app as a launcher would and follows it from the splash to the home screen, saving a
 * screenshot of each. The splash must wait between 1.9 and 2.1 s of main-looper time before it
 * opens MainActivity. MainActivity then shows two tabs, with the first selected and MainFragment
 * in the container.
 */
package com.dalnonia.transfer.line

import android.app.Activity
import com.dalnonia.transfer.line.main.MainActivity
import com.dalnonia.transfer.line.main.MainFragment
import com.google.android.material.tabs.TabLayout
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun startLandsOnMainActivityWithTwoTabsAfterTheSplash() {
        val app = RuntimeEnvironment.getApplication()
        // The application that Robolectric creates is the one TransferLineApp exposes.
        assertTrue(TransferLineApp.getApp() === app)
        // the launcher activity that the manifest names, started as the phone's launcher does
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val welcome = Robolectric.buildActivity(launcher, launch).setup().get()
        assertTrue(welcome is WelcomeActivity)
        HomeRun.screenshot(welcome, "welcome")
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(welcome).peekNextStartedActivity())
        assertFalse(welcome.isFinishing)
        // After 200 ms more, 2100 in all, MainActivity has been started and the splash is
        // finishing.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        val next = shadowOf(welcome).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(welcome.isFinishing)

        // The started intent is passed on, so MainActivity sees whatever the splash put in it.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        HomeRun.idle()
        val tabs = main.findViewById<TabLayout>(R.id.main_tab)
        assertEquals(2, tabs.tabCount)
        assertEquals(0, tabs.selectedTabPosition)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is MainFragment)
        HomeRun.screenshot(main, "home")
        println("Showing: ${main.javaClass.name} (screen in target/screens/home.png)")
    }
}
