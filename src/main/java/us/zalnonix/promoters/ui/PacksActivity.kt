/*
 * Lists offline map packs from the API, lets the user download, cancel or delete each one, and
 * shows storage totals. onCreate loads the list off the main thread and drops packs whose paths
 * would leave the packs directory. Each row's state comes from file sizes on disk plus the shared
 * progress map, both keyed by the pack's state string. download streams each file into a .part
 * file and renames it to its final name. Its finally block clears progress and jobs before refresh
 * redraws.
 */
package us.zalnonix.promoters.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.databinding.ActivityPacksBinding
import us.zalnonix.promoters.databinding.RowPackBinding
import us.zalnonix.promoters.net.PackOut

class PacksActivity : AppCompatActivity() {

    private val app get() = App.instance
    private lateinit var binding: ActivityPacksBinding

    private var packs: List<PackOut> = emptyList()
    // state -> downloaded/total bytes for the pack in flight
    private val progress = java.util.concurrent.ConcurrentHashMap<String, Pair<Long, Long>>()   // written from the download thread
    /**
     * Holds one running download per state. The Cancel button finds its job here, and download's
     * finally block removes it.
     */
    private val jobs = mutableMapOf<String, Job>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPacksBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.list.adapter = adapter
        lifecycleScope.launch {
            try {
                packs = withContext(Dispatchers.IO) { app.api.packs().filter { resolvesInsidePacksDir(it) } }
                    .sortedBy { if (it.state == "all") "" else it.label }
                refresh()
            } catch (e: Exception) {
                binding.status.text = "Can't load the pack list: ${e.message}"
            }
        }
    }

    private val adapter = object : BaseAdapter() {
        override fun getCount() = packs.size
        override fun getItem(i: Int) = packs[i]
        override fun getItemId(i: Int) = i.toLong()
        override fun getView(i: Int, cv: View?, parent: ViewGroup): View {
            val row = if (cv == null) RowPackBinding.inflate(layoutInflater, parent, false)
                      else RowPackBinding.bind(cv)
            val p = packs[i]
            val dir = File(MapStyle.packsDir(filesDir), p.state)
            val total = p.files.sumOf { it.size }
            // A pack counts as installed only when every file's length equals its declared size. A
            // missing file has length 0, so a half-finished pack still offers Download.
            val installed = p.files.all { File(dir, it.name).length() == it.size }
            val prog = progress[p.state]

            row.label.text = p.label
            row.detail.text = when {
                // Integer division: 2,500,000 of 10,000,000 bytes shows "2 / 10 MB".
                prog != null -> "Downloading… ${prog.first / BYTES_PER_MB} / ${prog.second / BYTES_PER_MB} MB"
                installed -> "Installed · ${total / BYTES_PER_MB} MB · ${p.version}"
                else -> "${total / BYTES_PER_MB} MB · ${p.aadt_source ?: ""}"
            }
            row.progress.visibility = if (prog != null) View.VISIBLE else View.GONE
            // Progress is in thousandths, so 2.5 MB of 10 MB gives 250. A zero total shows 0
            // rather than dividing by zero.
            if (prog != null) row.progress.progress = if (prog.second > 0)
                (1000 * prog.first / prog.second).toInt() else 0
            row.action.text = when {
                prog != null -> "Cancel"
                installed -> "Delete"
                else -> "Download"
            }
            row.action.setOnClickListener {
                when {
                    prog != null -> jobs[p.state]?.cancel()
                    installed -> { dir.deleteRecursively(); refresh() }
                    else -> download(p)
                }
            }
            return row.root
        }
    }

    private fun isInside(base: File, child: File): Boolean =
        child.canonicalPath.startsWith(base.canonicalPath + File.separator)

    private fun resolvesInsidePacksDir(p: PackOut): Boolean {
        val base = MapStyle.packsDir(filesDir)
        val dir = File(base, p.state)
        return isInside(base, dir) && p.files.all {
            // Both names are checked because download writes the .part file and then renames it.
            isInside(dir, File(dir, it.name)) && isInside(dir, File(dir, "${it.name}.part"))
        }
    }

    private fun refresh() {
        adapter.notifyDataSetChanged()
        val used = MapStyle.packsDir(filesDir).walkTopDown().filter { it.isFile }
            .sumOf { it.length() } / BYTES_PER_MB
        val mb = filesDir.usableSpace / BYTES_PER_MB
        binding.summary.text = "${if (MapStyle.offlineReady(filesDir)) "Offline ready" else "Online maps only"}" +
            " · $used MB on device · free $mb MB"
    }

    private fun download(p: PackOut) {
        val dir = File(MapStyle.packsDir(filesDir), p.state).apply { mkdirs() }
        val total = p.files.sumOf { it.size }
        // Progress is set before launching so the row switches to Cancel at once.
        progress[p.state] = 0L to total
        refresh()
        jobs[p.state] = lifecycleScope.launch {
            var done = 0L
            try {
                for (f in p.files) {
                    val dest = File(dir, f.name)
                    // Files already at full size are skipped, so a retry only fetches what is
                    // missing.
                    if (dest.length() != f.size) {
                        withContext(Dispatchers.IO) {
                            app.api.downloadPack(p.state, f.name, File(dir, "${f.name}.part")) { n ->
                                progress[p.state] = (done + n) to total
                                runOnUiThread { adapter.notifyDataSetChanged() }
                            }
                            File(dir, "${f.name}.part").renameTo(dest)
                        }
                    }
                    // Skipped files are added too, keeping done in step with the position in the
                    // list.
                    done += f.size
                }
            } catch (e: Exception) {
                // A user cancel ends quietly, without a failure message.
                if (e !is CancellationException)
                    binding.status.text = "Download failed: ${e.message}"
            } finally {
                // This also runs on cancel, so the row returns to Download or Installed.
                progress.remove(p.state); jobs.remove(p.state); refresh()
            }
        }
    }

    /**
     * Decimal megabytes, not 2^20.
     */
    companion object { private const val BYTES_PER_MB = 1_000_000L }
}
