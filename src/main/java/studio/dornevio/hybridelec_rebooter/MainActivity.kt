/*
 * Shows three buttons that each ask for confirmation and then rewrite the bootloader's bootcmd
 * variable as root before rebooting the device. A confirmed click goes from onCreate through
 * showDialog to reboot, which maps the target to a partition number and builds a bootloader
 * command string. setup_bootcmd then copies helper assets into the app's data directory, makes
 * them executable, and pipes a fw_setenv call plus reboot into a su shell.
 */
package studio.dornevio.hybridelec_rebooter

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class MainActivity : AppCompatActivity() {

    private enum class RebootTargets {
        CoreELEC, EmuELEC, External
    }

    @Throws(IOException::class)
    private fun copyFile(istream: InputStream, ostream: OutputStream) {
        // Reads 1024-byte chunks until read returns -1, writing only the bytes actually read so
        // the final partial chunk is not padded.
        val buffer = ByteArray(1024)
        var read: Int
        while (istream.read(buffer).also { read = it } != -1) {
            ostream.write(buffer, 0, read)
        }
    }

    /**
     * Copy failures are only logged, so callers carry on even if a helper file was not written;
     * each stream is closed in its own try so one failing close does not skip the other.
     */
    private fun copyAsset(ifile: String, ofile: String) {
        var istream: InputStream? = null
        var ostream: OutputStream? = null
        try {
            istream = assets.open(ifile)
            ostream = FileOutputStream(File(ofile))
            copyFile(istream, ostream)
        } catch (e: IOException) {
            Log.e("tag", "Failed to copy asset file: $", e)
        } finally {
            istream?.run {
                try {
                    close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            ostream?.run {
                try {
                    close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The copy and chmod steps must finish before su runs the helper; each waitFor blocks the
     * calling thread until that child process exits.
     */
    private fun setup_bootcmd(bootcmd:String) {

        val fwSetenv = "/data/data/"+packageName+"/fw_setenv"
        val fwPrintenv = "/data/data/"+packageName+"/fw_printenv"
        copyAsset("raw/fw_printenv",fwSetenv)
        copyAsset("raw/fw_printenv",fwPrintenv)
        copyAsset("raw/fw_env.config","/data/data/"+packageName+"/fw_env.config")
        val shell = Runtime.getRuntime()
        var process = shell.exec("chmod 777 $fwSetenv")
        process.waitFor()
        process = shell.exec("chmod 777 $fwPrintenv")
        process.waitFor()

        bootcmd.replace(";","\\;")
        // write the new bootcmd as root, then reboot
        process = shell.exec("su")
        val os = process.outputStream
        // Single quotes keep the semicolon-separated bootloader script as one argument; reboot
        // sits on the next line so the shell runs it after fw_setenv returns.
        val out = "$fwSetenv bootcmd '$bootcmd'\nreboot\n".toByteArray()
        os.write(out)
        os.flush()
        // Closing stdin ends the su shell's input, letting it exit so waitFor can return.
        os.close()
        process.waitFor()
    }

    private fun reboot(target:RebootTargets) {
        // partition number on mmc 1 to boot from; 0 means boot via "reboot update"
        val p = when (target) {
            RebootTargets.CoreELEC -> {
                println("Debug: rebooting to to CE")
                4
            }
            RebootTargets.EmuELEC -> {
                println("Debug: rebooting to to EE")
                5
            }
            RebootTargets.External -> {
                println("Debug: rebooting to to External")
                0
            }
        }

        // Example: EmuELEC gives p=5, so the bootloader loads cfgload from mmc 1:5 to loadaddr and
        // sources it with partnr 5; External gives p=0 and uses reboot update instead.
        val bootcmd = if (p>0) {
            "defenv; saveenv; fatload mmc 1:$p \${loadaddr} cfgload; setenv device mmc; setenv devnr 1; setenv partnr $p; source \${loadaddr}"
        } else {
            "defenv; saveenv; reboot update"
        }

        setup_bootcmd(bootcmd)
    }

    /**
     * Only the confirm button runs listener; cancel just prints.
     */
    private fun showDialog(msgId: Int, listener: DialogInterface.OnClickListener) {
        val dlgAb = AlertDialog.Builder(this)
        dlgAb.setMessage(getString(msgId) + "?")
            .setPositiveButton(R.string.confirm, listener)
            .setNegativeButton(R.string.cancel) { _, _ -> println("Cancelled") }
        val dlg = dlgAb.create()
        dlg.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val corelec = findViewById<Button>(R.id.btCoreELEC)
        val emuelec = findViewById<Button>(R.id.btEmuELEC)
        val external = findViewById<Button>(R.id.btExternal)
        corelec.setOnClickListener {
            showDialog(R.string.rebootCE) { _, _ ->
                reboot(RebootTargets.CoreELEC)
            }
        }
        emuelec.setOnClickListener {
            showDialog(R.string.rebootEE) { _, _ ->
                reboot(RebootTargets.EmuELEC)
            }
        }
        external.setOnClickListener {
            showDialog(R.string.rebootExt) { _, _ ->
                reboot(RebootTargets.External)
            }
        }
    }
}
