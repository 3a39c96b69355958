/*
 * Robolectric tests for the launcher activity's three reboot buttons. The `tap` helper starts the
 * activity, clicks a button, checks the confirmation dialog and presses one of its buttons. The
 * tests then check the files left under `box`. Each test starts with `box` deleted, so any file
 * found there came from that test's taps.
 */
package studio.dornevio.hybridelec_rebooter

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The tests inspect the files under this directory, named by the BOX environment variable.
     */
    private val box = File(System.getenv("BOX"))

    @Before
    fun setUp() {
        // this machine's own su would reboot it
        assertTrue(System.getenv("PATH").startsWith(File("stubs").absolutePath + ":"))
        box.deleteRecursively()
        File("/data/data/studio.dornevio.hybridelec_rebooter").mkdirs()
    }

    @Suppress("UNCHECKED_CAST")
    private fun tap(id: Int, label: String, which: Int) {
        // The launcher activity is found through the package manager rather than by naming its
        // class.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("studio.dornevio.hybridelec_rebooter")
        val name = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
        val button = activity.findViewById<Button>(id)
        assertEquals(label, button.text)
        button.performClick()
        // This is the dialog opened by the click above, and its message must be the button label
        // plus "?".
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("$label?", shadowOf(dialog).message)
        dialog.getButton(which).performClick()
        // Runs any work posted to the main looper before the caller checks files.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun confirmWritesBootcmdAndReboots() {
        val env = File(box, "dev/block/env")
        val mmc = "bootcmd=defenv; saveenv; fatload mmc 1:%d \${loadaddr} cfgload; setenv device mmc; setenv devnr 1; setenv partnr %d; source \${loadaddr}\n"
        tap(R.id.btCoreELEC, "Reboot to CoreELEC", AlertDialog.BUTTON_POSITIVE)
        // Both %d slots take the same number: 4 for CoreELEC, 5 for EmuELEC.
        assertEquals(mmc.format(4, 4), env.readText())
        tap(R.id.btEmuELEC, "Reboot to EmuELEC", AlertDialog.BUTTON_POSITIVE)
        assertEquals(mmc.format(5, 5), env.readText())
        tap(R.id.btExternal, "Reboot to External", AlertDialog.BUTTON_POSITIVE)
        // Each tap replaces the env file's contents, so only the latest bootcmd remains.
        assertEquals("bootcmd=defenv; saveenv; reboot update\n", env.readText())
        // The reboots log gains one line per confirmed tap: three taps give three lines.
        assertEquals(3, File(box, "reboots").readLines().size)
    }

    @Test
    fun cancelWritesNothing() {
        tap(R.id.btCoreELEC, "Reboot to CoreELEC", AlertDialog.BUTTON_NEGATIVE)
        // Cancelling leaves `box` uncreated, since setUp deleted it.
        assertFalse(box.exists())
    }
}
