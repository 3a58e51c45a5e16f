/*
 * Lets the promoter photograph each side of a license and upload both, then refreshes the stored
 * config. Each side button prepares a PhotoCapture.Pending file and launches the one shared camera
 * launcher. The `side` field tells the launcher's callback which side the result belongs to. The
 * callback shows a downsampled preview and marks that side done. Upload is enabled only when both
 * sides are done. A 422 rejection resets the sides named in the message; any other failure
 * re-checks the config to see whether the license was stored anyway.
 */
package us.zalnonix.promoters.ui

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.databinding.ActivityLicenseBinding
import us.zalnonix.promoters.net.ApiException

// Lets the promoter photograph both sides of their license and send them to the office.
class LicenseActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLicenseBinding
    /**
     * Replaced only by a successful shot; upload returns early unless both are non-null.
     */
    private var front: PhotoCapture.Pending? = null
    private var back: PhotoCapture.Pending? = null
    /** The file the camera is writing, prepared on every tap; it becomes [side]'s on success. */
    private var pending: PhotoCapture.Pending? = null
    /**
     * Set only by a successful shot and cleared by a 422 rejection.
     */
    private var frontOk = false
    private var backOk = false
    /**
     * Must be set before the camera opens, because one launcher serves both sides.
     */
    private var side = ""
    private val app get() = App.instance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLicenseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.upload.isEnabled = false
        // The camera may outlive this instance: its result comes back to the recreated one.
        savedInstanceState?.let { st -> side = st.getString("side", ""); pending = st.getString("pending")?.let { PhotoCapture.prepare(this, it) } }

        binding.front.setOnClickListener { side = "front"; pending = PhotoCapture.prepare(this).also { PhotoCapture.open(camera, it, this) } }
        binding.back.setOnClickListener { side = "back"; pending = PhotoCapture.prepare(this).also { PhotoCapture.open(camera, it, this) } }
        binding.upload.setOnClickListener {
            val f = front ?: return@setOnClickListener
            val b = back ?: return@setOnClickListener
            // Stays disabled while the request runs, so a second tap cannot send twice.
            binding.upload.isEnabled = false
            binding.status.text = "Sending... the office reads your license now. Usually under a minute, sometimes two - please stay on this screen."
            lifecycleScope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        val res = app.api.uploadLicense(f.file, b.file)
                        // If this config call throws after the upload succeeded, the block fails
                        // and goes to the re-check branch below.
                        app.prefs.config = app.api.config()
                        res
                    }
                }.onSuccess { res ->
                    Toast.makeText(this@LicenseActivity, res.message?.takeUnless { it.isBlank() } ?: "Thanks - your license is on file.", Toast.LENGTH_LONG).show()
                    setResult(RESULT_OK)
                    finish()
                }.onFailure { e ->
                    if (e is ApiException && e.code == 422) {
                        // Office refused these photos - show why and let them retake.
                        val msg = e.message ?: "The photos could not be read. Please retake them."
                        binding.status.text = msg
                        // A message such as "Front: blurry" resets only the front. A message
                        // naming neither side, or both, resets both.
                        if (msg.contains("Front:") || !msg.contains("Back:")) {
                            frontOk = false; binding.front.text = "Retake the front"
                        }
                        if (msg.contains("Back:") || !msg.contains("Front:")) {
                            backOk = false; binding.back.text = "Retake the back"
                        }
                        // At least one side is now false, so upload stays off until a retake.
                        binding.upload.isEnabled = frontOk && backOk
                    } else {
                        // Any other failure: the upload may still have reached the office,
                        // so re-check the config before asking them to try again.
                        val onFile = runCatching {
                            withContext(Dispatchers.IO) {
                                app.prefs.config = app.api.config()
                                app.prefs.config?.promoter?.license_ok == true
                            }
                        }.getOrDefault(false)
                        if (onFile) {
                            Toast.makeText(this@LicenseActivity, "Thanks - your license is on file.", Toast.LENGTH_LONG).show()
                            setResult(RESULT_OK)
                            finish()
                        } else {
                            binding.status.text = "Couldn't send - check your connection and try again."
                            binding.upload.isEnabled = true
                        }
                    }
                }
            }
        }
        // Finishes without setResult, so the caller gets the default cancelled result.
        binding.later.setOnClickListener { finish() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("side", side); outState.putString("pending", pending?.id)
    }

    /**
     * Created as a field initializer so it is registered before the activity starts, as the
     * Activity Result API requires.
     */
    private val camera = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (!ok) return@registerForActivityResult
        val p = pending ?: return@registerForActivityResult
        if (side == "front") front = p else back = p
        val bmp = runCatching {
            // Decodes at a quarter of the width and height; for example, 4000x3000 becomes
            // 1000x750. Only the preview uses this, and the full file is uploaded.
            val opts = BitmapFactory.Options().apply { inSampleSize = 4 }
            BitmapFactory.decodeFile(p.file.path, opts)
        }.getOrNull()
        if (side == "front") {
            frontOk = true
            binding.frontPreview.setImageBitmap(bmp); binding.frontPreview.visibility = View.VISIBLE
            binding.front.text = "Front done - retake"
        } else {
            backOk = true
            binding.backPreview.setImageBitmap(bmp); binding.backPreview.visibility = View.VISIBLE
            binding.back.text = "Back done - retake"
        }
        binding.upload.isEnabled = frontOk && backOk
    }
}
