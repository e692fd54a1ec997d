/*
 * Runs the app's self-update cycle: release information is requested on a single-thread check
 * executor, and the package is downloaded on a separate download executor into a ".part" file.
 * That file is verified by size, SHA-256, package name and version code, renamed, and handed to
 * install tasks on the same download executor. Every step is published through the volatile state
 * field, and setState pushes each new state to all listeners, while stateJson renders the current
 * state for the interface. init must run first, since appContext and publicKey come from it;
 * without a parsed key the state stays OffState and checkForUpdate returns at once. A weakly held
 * foreground window drives rechecks and lets a deferred install start when it returns.
 */
package app.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.storage.StorageManager
import android.provider.Settings

import app.report.EventLog
import app.state.StateListener
import app.update2.UpdateHelper
import app.update.DownloadedState as DownloadSucceeded
import app.update.FailedDownload as DownloadFailed
import app.update.NoDownload.INSTANCE as DownloadCancelled
import app.update.OffState.INSTANCE as OffState
import app.update.IdleState.INSTANCE as IdleState
import app.update.CurrentState.INSTANCE as CurrentState

import me.briveno.corvise.MainActivity
import me.briveno.corvise.UpdateService

import org.json.JSONArray
import org.json.JSONObject

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale
import java.util.concurrent.Executors

object UpdateManager {
    /**
     * Parsed once by parsePublicKey during init, and the result is handed to each CheckTask.
     */
    private const val PUBKEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEUhZHUEcM6Tj2OmkH7Ixp3/WQgCslBHrIhtkQzAeeESHFVB25xj/BjSJ355Tk0WL4fSUPS33G2b8Q+Nahsppd5g=="
    /**
     * Delay before the single hourlyCheck that init posts.
     */
    private const val HOUR_MS = 3_600_000L
    /**
     * Five minutes; setForegroundWindow queues exactly one foregroundRecheck after this delay.
     */
    private const val FOREGROUND_RECHECK_MS = 300_000L
    /**
     * Minimum gap between requests for every trigger except USER.
     */
    private const val REQUEST_THROTTLE_MS = 60_000L
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 20_000
    /**
     * downloadPart posts a LoadingState at most once per 150 ms, plus one forced update when the
     * last byte arrives.
     */
    private const val PROGRESS_STEP_MS = 150L

    // Паузы между повторами загрузки при отсутствии сети.
    private val RETRY_DELAY_MS = longArrayOf(3_000L, 10_000L, 30_000L, 60_000L, 120_000L)

    /**
     * Set only by init; any method that touches it before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appContext: Context
    private var publicKey: PublicKey? = null

    /**
     * Volatile so reads on the executor threads see the latest write.
     */
    @JvmField
    @Volatile var state: UpdateState = OffState

    // Настройки обновлений, открываются при первом обращении.
    private val prefsLazy = lazy {
        // Lazy because appContext does not exist until init; this is the same file that init opens
        // directly.
        appContext.getSharedPreferences("update", Context.MODE_PRIVATE)
    }

    @JvmStatic
    val prefs: SharedPreferences get() = prefsLazy.value

    /**
     * Rebuilt on each access from appContext, so it always points into the app's private files
     * directory.
     */
    @JvmStatic
    val updatesDir get() = File(appContext.filesDir, "updates")

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Checks get their own thread, so a check never waits behind a long download.
     */
    private val checkExecutor = Executors.newSingleThreadExecutor()
    /**
     * Downloads, retries, install watches and the cleanup in init all run here one at a time, in
     * the order they were submitted.
     */
    @JvmField
    val downloadExecutor = Executors.newSingleThreadExecutor()
    /**
     * setState iterates over a copy, so a listener may remove itself while it is being notified.
     */
    @JvmField
    val listeners = mutableListOf<StateListener>()

    // Повторная проверка, пока окно на переднем плане.
    @JvmField
    val foregroundRecheck = SchedulerTask(2)

    // Ежечасная проверка.
    @JvmField
    val hourlyCheck = SchedulerTask(3)

    // Текущее окно приложения.
    @JvmField
    var activityRef: WeakReference<MainActivity>? = null

    // Пользователь попросил продолжить обновление.
    @JvmField
    var checkRequested = false

    // Установку нужно начать, когда окно вернётся на передний план.
    private var installPending = false

    // Время последнего запроса информации об обновлении.
    private var lastRequestTime = 0L

    /**
     * Polled between reads in downloadPart and during the retry pauses in fetchUpdate;
     * startDownload clears it before each download.
     */
    @JvmField
    @Volatile var cancelled = false

    /* Вызывается при запуске приложения. */
    @JvmStatic
    fun init(context: Context) {
        // Repeated calls do nothing, so only the first context's application context is kept.
        if (::appContext.isInitialized) return
        appContext = context.applicationContext

        // При смене версии приложения старые файлы обновлений удаляются.
        val updatePrefs = appContext.getSharedPreferences("update", Context.MODE_PRIVATE)
        // A stored value other than 5, including the default 0 on first run, makes init store 5
        // and wipe the updates directory. The wipe runs on the download executor, so it finishes
        // before any download queued after it.
        if (updatePrefs.getLong("version_code", 0L) != 5L) {
            val editor = updatePrefs.edit()
            editor.putLong("version_code", 5L)
            editor.apply()
            downloadExecutor.execute(SchedulerTask(0))
        }

        // Без ключа обновления выключены.
        val key = parsePublicKey() ?: return
        publicKey = key
        // Only a valid key moves the state out of OffState.
        state = IdleState

        // START is throttled against answered_at, so a restart within 3_570_000 ms (59.5 minutes)
        // of the last answer sends no request.
        checkForUpdate(UpdateTrigger.START)
        mainHandler.postDelayed(hourlyCheck, HOUR_MS)
    }

    @JvmStatic
    fun setForegroundWindow(window: MainActivity, foreground: Boolean) {
        // Any queued recheck is removed first, so at most one is pending whether the window
        // arrives or leaves.
        mainHandler.removeCallbacks(foregroundRecheck)

        // Окно ушло в фон.
        if (!foreground) {
            // The reference is cleared only when the departing window is the one held, so a newer
            // window that registered first is kept.
            if (activityRef?.get() === window) activityRef = null
            return
        }
        activityRef = WeakReference(window)

        checkForUpdate(UpdateTrigger.FOREGROUND)
        mainHandler.postDelayed(foregroundRecheck, FOREGROUND_RECHECK_MS)

        when (val current = state) {
            // Установка уже идёт — следим за ней дальше.
            is InstallingState -> downloadExecutor.execute(InstallWatchTask(current.release))

            // Отложенная установка начинается, как только окно вернулось.
            else -> {
                // The flag is set by startInstall when there is no window, or after the permission
                // settings open. The install starts only if the state is still ReadyState, and the
                // flag is cleared first so startInstall can set it again.
                if (installPending && current is ReadyState) {
                    installPending = false
                    startInstall(current)
                }
            }
        }
    }

    /* Открывает системное разрешение на установку из этого приложения. */
    @JvmStatic
    fun openInstallPermissionSettings() {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + appContext.packageName)
        )
        try {
            startActivityFromContext(intent)
            // The flag is set only after the settings screen actually starts, so returning to the
            // foreground afterwards resumes the install through setForegroundWindow.
            installPending = true
        } catch (e: ActivityNotFoundException) {
            // Callers receive IllegalStateException("no_settings") and must handle it.
            throw IllegalStateException("no_settings", e)
        }
    }

    /* Продолжает обновление с текущего состояния. */
    @JvmStatic
    fun continueUpdate() {
        checkRequested = true
        when (val current = state) {
            is AvailableState -> startDownload(current.release)
            is ReadyState -> startInstall(current)
            is FailedState -> {
                val release = current.release
                // A failure with no release attached has nothing to retry, so nothing happens.
                if (release != null) {
                    downloadExecutor.execute(RetryTask(release, current))
                }
            }
            else -> { }
        }
    }

    private fun parsePublicKey(): PublicKey? {
        // A blank key yields null, which leaves updates off.
        if (PUBKEY.isBlank()) return null
        return try {
            // Decodes X.509 SubjectPublicKeyInfo bytes as an EC key; trim drops surrounding
            // whitespace before Base64 decoding.
            KeyFactory.getInstance("EC").generatePublic(
                X509EncodedKeySpec(Base64.getDecoder().decode(PUBKEY.trim()))
            )
        } catch (_: GeneralSecurityException) {
            null
        } catch (_: IllegalArgumentException) {

            // Ключ не в Base64.
            null
        }
    }

    /* Запрос информации об обновлении. Частота ограничена в зависимости от повода проверки. */
    @JvmStatic
    fun checkForUpdate(trigger: UpdateTrigger) {
        val key = publicKey ?: return
        // Wall-clock time, so it can be compared with the persisted answered_at across restarts;
        // lastRequestTime lives only in memory and starts at 0.
        val now = System.currentTimeMillis()
        val answeredAt = prefs.getLong("answered_at", 0L)

        // Example: the last answer came 200_000 ms ago and the last request 90_000 ms ago. A
        // FOREGROUND check is then skipped (200_000 < 270_000), a PERIODIC check is sent, and a
        // USER check is always sent.
        val recent = now - lastRequestTime
        when (trigger) {
            UpdateTrigger.USER -> { }
            UpdateTrigger.PERIODIC -> { if (recent < REQUEST_THROTTLE_MS) return }
            UpdateTrigger.FOREGROUND, UpdateTrigger.ON_SCREEN -> { if (now - answeredAt < 270_000L || recent < REQUEST_THROTTLE_MS) return }
            UpdateTrigger.START -> { if (now - answeredAt < 3_570_000L || recent < REQUEST_THROTTLE_MS) return }
        }
        // No new check while a download or install is in progress.
        when (state) {
            is LoadingState, is InstallingState -> return
            else -> { }
        }
        // Stamped before the task runs, so a request that fails still counts toward the throttle.
        lastRequestTime = now
        checkExecutor.execute(CheckTask(key, trigger))
    }

    @JvmStatic
    fun startDownload(release: UpdateInfo) {
        cancelled = false
        // Initial progress is the existing .part length, so a resumed download shows the bytes
        // already on disk.
        setState(LoadingState(release, partFile(release).length()))

        // Сервис держит процесс живым на время загрузки; система может отказать в запуске.
        try {
            appContext.startForegroundService(Intent(appContext, UpdateService::class.java))
        } catch (e: RuntimeException) {
            // A refused service start is only logged; the download is still queued.
            EventLog.log("update_service_refused", "error" to e)
        }
        downloadExecutor.execute(DownloadTask(release))
    }

    // Загружает обновление, при отсутствии сети повторяет попытки с паузами.
    @JvmStatic
    fun fetchUpdate(release: UpdateInfo): DownloadOutcome {
        // Indexes RETRY_DELAY_MS, which allows five pauses (3 s, 10 s, 30 s, 60 s, 120 s). The
        // sixth straight OFFLINE failure without new data is returned.
        var n = 0
        while (true) {
            // Length before this attempt, used afterwards to detect progress.
            val progressMark = partFile(release).length()
            val outcome: DownloadOutcome = run fetch@{
                updatesDir.mkdirs()
                val partFile = partFile(release)

                // Файл больше ожидаемого — начинаем заново.
                if (partFile.length() > release.size) partFile.delete()

                // Нужно свободное место втрое больше размера обновления.
                val storageManager = appContext.getSystemService(StorageManager::class.java)!!
                val usableSpace = storageManager.getAllocatableBytes(
                    storageManager.getUuidForPath(updatesDir)
                )
                // Example: a 50 MB release needs at least 150 MB allocatable on the volume holding
                // updatesDir.
                if (usableSpace < release.size * 3) return@fetch DownloadFailed(InstallFailure.SPACE)

                // Недокачанный файл докачивается, затем проверяется.
                val completed = if (partFile.length() >= release.size) {
                    // A full-length file from an earlier attempt goes straight to verification
                    // without network access.
                    finishDownload(release, partFile)
                } else {
                    // null means the stream was read to its end, so the file is verified next; a
                    // failure or cancellation passes through unchanged.
                    downloadPart(release, partFile) ?: finishDownload(release, partFile)
                }
                completed
            }

            // Повторяются только сетевые сбои; если данные пришли, паузы начинаются сначала.
            val gotNewData = partFile(release).length() > progressMark
            // Only OFFLINE is retried; success, cancellation and the HTTP, FOREIGN and SPACE
            // failures return immediately.
            if (outcome is DownloadFailed && outcome.failure == InstallFailure.OFFLINE) {
                // Any new bytes reset the pause sequence, so a connection that keeps making
                // progress is not limited to five pauses.
                if (gotNewData) n = 0
                if (n >= RETRY_DELAY_MS.size) return outcome

                val deadline = SystemClock.elapsedRealtime() + RETRY_DELAY_MS[n++]
                // Waits in 250 ms slices, so cancellation is noticed within about a quarter
                // second.
                while (SystemClock.elapsedRealtime() < deadline) {
                    if (cancelled) return DownloadCancelled
                    Thread.sleep(250)
                }
            } else {
                return outcome
            }
        }
    }

    /* Докачивает .part с текущего размера. Возвращает null, если поток дочитан до конца. */
    @JvmStatic
    fun downloadPart(release: UpdateInfo, partFile: File): DownloadOutcome? {
        val url = URL("https://downloads.example/download/" + release.fileName)
        val connection = url.openConnection() as HttpURLConnection
        try {
            var done = partFile.length()
            var append = false
            try {
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                // With redirects off, a 3xx status falls into the else branch and is reported as
                // an HTTP failure.
                connection.instanceFollowRedirects = false

                // Без сжатия, чтобы смещения Range совпадали с байтами файла.
                connection.setRequestProperty("Accept-Encoding", "identity")
                if (done > 0) {
                    connection.setRequestProperty("Range", "bytes=$done-")
                }

                // Дописывать можно только при 206 с тем же началом диапазона.
                when (connection.responseCode) {
                    // Example: with done = 1000, Content-Range must start with "bytes 1000-"; any
                    // other start sets append to false and rewrites the file.
                    HttpURLConnection.HTTP_PARTIAL -> {
                        append = connection.getHeaderField("Content-Range")
                            ?.startsWith("bytes $done-") == true
                    }
                    // A 200 response carries the whole file, so writing restarts at byte zero.
                    HttpURLConnection.HTTP_OK -> Unit

                    else -> {
                        val outcome = DownloadFailed(InstallFailure.HTTP)
                        EventLog.log(
                            "update_not_served",
                            "status" to connection.responseCode
                        )
                        return outcome
                    }
                }
                // FileOutputStream with append false truncates the .part file.
                if (!append) done = 0   // Файл пишется заново.
                connection.inputStream.use { input ->
                    FileOutputStream(partFile, append).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var lastEmitAt = 0L
                        while (true) {
                            if (cancelled) return DownloadCancelled
                            val read = input.read(buffer)
                            if (read < 0) break
                            done += read
                            // Checked before writing, so bytes beyond release.size never reach the
                            // file.
                            if (done > release.size) {
                                partFile.delete()   // Пришло больше ожидаемого — файл чужой.
                                return DownloadFailed(InstallFailure.FOREIGN)
                            }
                            output.write(buffer, 0, read)
                            val now = SystemClock.elapsedRealtime()
                            if (now - lastEmitAt >= PROGRESS_STEP_MS
                                    || done == release.size) {
                                // Copied because done keeps changing after the post is queued.
                                val got = done
                                mainHandler.post { setState(LoadingState(release, got)) }
                                lastEmitAt = now
                            }
                        }
                        // Forces the written bytes to the storage device before the stream closes
                        // and verification reads them.
                        output.fd.sync()
                    }
                }
            } catch (e: IOException) {
                EventLog.log("update_not_fetched", "error" to e)
                // Every IOException, timeouts included, maps to OFFLINE, which fetchUpdate
                // retries; bytes already written stay on disk, so the next attempt resumes with
                // Range.
                return DownloadFailed(InstallFailure.OFFLINE)
            }
        } finally {
            // Runs on every path, including the early returns.
            connection.disconnect()
        }
        return null
    }

    // Проверка загруженного .part и переименование в готовый файл.
    @JvmStatic
    fun finishDownload(release: UpdateInfo, partFile: File): DownloadOutcome {
        // A short file counts as OFFLINE, so fetchUpdate keeps resuming it.
        if (partFile.length() < release.size) return DownloadFailed(InstallFailure.OFFLINE)
        return when {
            verifyFile(release, partFile) -> {
                val target = File(updatesDir, release.fileName)
                // A failed rename is reported as SPACE.
                if (partFile.renameTo(target)) DownloadSucceeded(target)
                else DownloadFailed(InstallFailure.SPACE)
            }
            else -> {
                partFile.delete()   // Повреждённый файл; следующая загрузка начнётся с нуля.
                DownloadFailed(InstallFailure.FOREIGN)
            }
        }
    }

    @JvmStatic
    fun startInstall(release: ReadyState) {

        // Без окна установка откладывается до его возвращения.
        if (activityRef == null) {
            // setForegroundWindow starts the install once a window returns.
            installPending = true
            return
        }

        // Без разрешения на установку остаёмся в состоянии готовности.
        if (!appContext.packageManager.canRequestPackageInstalls()) {
            // Re-publishes ReadyState so listeners refresh; stateJson reports it as "allow" while
            // the permission is missing.
            setState(release)
            return
        }

        // The state switches before the task is queued, so checkForUpdate skips checks from this
        // point on.
        setState(InstallingState(release.release))
        downloadExecutor.execute(InstallTask(release))
    }

    @JvmStatic
    fun startActivityFromContext(intent: Intent) {
        val activity = activityRef?.get()
        if (activity != null) {
            activity.startActivity(intent)
        } else {
            // An application context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    @JvmStatic
    fun partFile(release: UpdateInfo): File = File(updatesDir, release.fileName + ".part")

    /* Готовый проверенный файл обновления или null. Проверенный .part переименовывается. */
    @JvmStatic
    fun findReadyFile(release: UpdateInfo): File? {
        val file = File(updatesDir, release.fileName)
        val part = partFile(release)
        // A verified .part is promoted only when no final file exists yet.
        if (!file.isFile && part.isFile && verifyFile(release, part)) {
            part.renameTo(file)
        }
        // The final file is re-verified on every call, which reads and hashes the whole file each
        // time.
        return if (!file.isFile || !verifyFile(release, file)) null else file
    }

    @JvmStatic
    fun setState(newState: UpdateState) {
        state = newState
        for (listener in listeners.toList()) {
            // Listeners run synchronously on the caller's thread.
            listener(newState)
        }
    }

    /* Состояние обновления для интерфейса. */
    @JvmStatic
    fun getStateJson(): JSONObject {
        // A single snapshot of the volatile state, so every field below describes the same state.
        val current = state
        val json = JSONObject().put(
            "state",
            when (current) {
                OffState -> "off"
                IdleState -> "idle"
                CurrentState -> "current"
                is AvailableState -> "available"
                is LoadingState -> "loading"
                is ReadyState ->
                    if (appContext.packageManager.canRequestPackageInstalls()) "ready" else "allow"
                is InstallingState -> "installing"
                is FailedState -> "failed"
                else -> throw NoWhenBranchMatchedException()
            }
        )
        val release = current.release
        if (release != null) {
            // put returns the same object, so info is json. "required" is true when the release's
            // minVersionCode exceeds 5.
            val info = json.put("version", release.version)
                .put("bytes", release.size)
                .put("required", release.minVersionCode > 5L)

            // Только заметки к версиям новее установленной.
            val news = release.news
                .filter { UpdateHelper.isNewerVersion(it.version, "1.3.1") }
                .map { note ->
                    JSONObject().put("version", note.version)
                        .put("ru", JSONArray(note.ru))
                        .put("en", JSONArray(note.en))
                }
            // news holds only the notes that passed the isNewer filter, each with its ru and en
            // lists.
            info.put("news", JSONArray(news))
        }
        if (current is LoadingState) {
            // Byte counts for a progress display.
            json.put("got", current.done).put("of", current.release.size)
        }
        if (current is FailedState) {
            json.put("why", current.why.reason)
        }
        return json
    }

    /* Файл должен совпасть по размеру и SHA-256, а пакет внутри — по имени приложения
     * и коду версии. */
    @JvmStatic
    fun verifyFile(release: UpdateInfo, file: File): Boolean {
        // The cheap size check runs before hashing.
        if (file.length() != release.size) return false

        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase two-digit hex, compared case-sensitively, so release.sha256 must be lowercase.
        val hex = digest.digest().joinToString("") { "%02x".format(Locale.ROOT, it) }
        if (hex != release.sha256) return false

        // API 33 and above uses the PackageInfoFlags overload; older versions use the deprecated
        // int form.
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.packageManager.getPackageArchiveInfo(
                file.path,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            appContext.packageManager.getPackageArchiveInfo(file.path, 0)
        }
        // An archive that cannot be parsed gives null, which fails both comparisons.
        return packageInfo?.packageName == appContext.packageName
            && packageInfo?.longVersionCode == release.code
    }

    /* HTTP GET не больше maxBytes байт. На 404 — null, на другие коды — исключение. */
    @JvmStatic
    @Throws(IOException::class)
    fun httpGetBytes(endpoint: String, maxBytes: Int): ByteArray? {
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 5_000
            connection.readTimeout = 8_000
            connection.instanceFollowRedirects = false
            // The local cache is disabled and a no-cache header is sent on the request.
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache")

            return when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> connection.inputStream.use { input ->
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        // Checked after each write, so up to one 8 KiB buffer beyond maxBytes is
                        // read before the throw.
                        if (out.size() > maxBytes) throw IOException("too_large")
                    }
                    out.toByteArray()
                }
                // Only 404 yields null; every other non-200 status throws
                // IOException("http_<code>").
                HttpURLConnection.HTTP_NOT_FOUND -> null
                else -> throw IOException("http_${connection.responseCode}")
            }
        } finally {
            connection.disconnect()
        }
    }
}

// The update steps by name; each is one of the Java tasks with its kind.
private fun CheckTask(key: PublicKey, trigger: UpdateTrigger) = PostedTask(key, 8, trigger)
private fun DownloadTask(release: UpdateInfo) = UpdateTask(release, 0)
private fun RetryTask(release: UpdateInfo, failed: UpdateState) = PostedTask(release, 9, failed)
private fun InstallTask(ready: ReadyState) = DeferredAction(2, ready)
private fun InstallWatchTask(release: UpdateInfo) = UpdateTask(release, 1)
