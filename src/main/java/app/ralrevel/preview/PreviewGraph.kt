/*
 * Wires the preview diary's parts into one graph: a device link, a replacement hold, a gated
 * native store, collection admission, readers, caches and lazily created runtimes. Construction
 * order matters: the link is built first, the hold is attached to it and refreshed, then the store
 * gets the hold as its write gate and the admission as its collection gate. User writes go through
 * save, which records locally and calls enqueue. enqueue checks hold reasons, connectivity and
 * link mode before scheduling sync through a seam or WorkManager. The shared status flow is only
 * overwritten when shouldRefreshLocalSyncStatus allows it.
 */
package app.ralrevel.preview

import android.content.Context
import android.os.Looper
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * Optional sources, the replica pointer and the link seams are passed on to the components that
 * take them; the link seams may be null, in which case each link dependency receives null.
 */
class PreviewGraph(
    val context: Context,
    val databaseName: String = "diary-preview-v1.db",
    val filesName: String = "diary-preview-files",
    calendarSource: CalendarSourcePort? = null,
    healthSource: HealthSourcePort? = null,
    usageSource: UsageSourcePort? = null,
    replica: ((DeviceLink) -> String?)? = null,
    linkName: String = "preview-device-link",
    replaceDir: String = "replace",
    healthBackground: (suspend () -> Boolean)? = null,
    linkSeams: LinkSeams? = null,
    val seams: ReturnRuntimeSeams = ReturnRuntimeSeams(),
) {
    /**
     * restoreActive is a lambda, so the lazy restore runtime is only touched when the link calls
     * it, not while the link is constructed.
     */
    val link = DeviceLink(
        context,
        keys = linkSeams?.keys,
        storage = linkSeams?.storage,
        net = linkSeams?.net,
        name = linkName,
    ).also { it.restoreActive = { restore.active() } }
    /**
     * Replacement state lives under noBackupFilesDir, which Android auto backup excludes.
     */
    val replacePaths = ReplacePaths(File(context.noBackupFilesDir, replaceDir))
    /**
     * Every input is a lambda, so each refresh reads current link, record, pointer and journal
     * state. With no replica function the pointer is always null.
     */
    val hold = ReplaceHold(
        link = { link.view() },
        records = { replacePaths.records() },
        pointer = { replica?.invoke(link) },
        journal = { replacePaths.journalState() },
    ).also { link.hold = it }.also { it.refresh() }
    /**
     * Store writes consult the replacement hold through writeGate.
     */
    val store = NativeStore(PreviewDatabase.open(context, databaseName)).also { it.writeGate = hold }
    /**
     * The admission serves as the store's collection gate, and its lock doubles as the link's mode
     * lock, so collection admission and mode changes contend on one lock.
     */
    val admission = CollectionAdmission(this).also { store.collectionGate = it; link.modeLock = it.lock }
    /**
     * Counter bumped by admissionChanged; StateFlow drops equal values, so a rising number makes
     * each change observable.
     */
    val admissionChanges = MutableStateFlow(0L)
    val directory = File(context.filesDir, filesName)
    /**
     * Besides building the reader, this hands the admission's read gate to the link.
     */
    val reader = LocalDayReader(store, directory).also { link.sourceReads = admission.reads }
    /**
     * Parsed from the metrics.json asset on first access and then reused.
     */
    val registry: JSONObject by lazy {
        JSONObject(context.assets.open("metrics.json").bufferedReader().use { it.readText() })
    }
    /**
     * Draft and dismissal files are prefixed with the database name, so each database keeps its
     * own copies.
     */
    val settingsDrafts =
        SettingsDrafts(File(context.filesDir, "$databaseName-settings-form-draft.json"))
    internal val onboardingDismissals =
        OnboardingDismissStore(File(context.filesDir, "$databaseName-onboarding-dismissed.json"))
    internal val chatPageCache = ChatPageCache()
    internal val daySummaryCache = DaySummaryCache()
    val reviews by lazy { ReviewStore(store) }
    internal val openReviewDays = mutableListOf<String>()
    val assistant by lazy { AssistantRuntime(this) }
    val mealEstimates by lazy { MealEstimateRuntime(this) }
    val feedback by lazy { AiFeedbackRuntime(this) }
    val stories by lazy { StoryGenerationRuntime(this) }
    /**
     * Freshness requests refuse to run offline or under a replacement hold, throwing IOException
     * with a reason code. SupervisorJob keeps one failed child from cancelling the others.
     */
    val freshness by lazy {
        StoryFreshnessRuntime(
            context = { stories.current() },
            replicaHead = { stories.replicaHead() },
            pending = { stories.pendingWrites() },
            call = { context, path ->
                if (!link.connected) throw IOException("not_connected")
                if (hold.reason() != null) throw IOException("replacement_hold")
                FreshnessResponse.of(PreviewTransport(ContextTokens(link, context) { datasetScope(store) }).request(path))
            },
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + replaceHoldHandler),
        )
    }
    /**
     * The user id lambda yields a non-empty userId only while connected with no hold; otherwise it
     * yields null.
     */
    internal val computerIcons: ComputerIcons by lazy {
        ComputerIcons(
            File(context.filesDir, "computer-icons"),
            { if (link.connected && hold.reason() == null) link.identity?.optString("userId")?.takeIf(String::isNotEmpty) else null },
            list = { iconTransport().request("/v1/app-icons") },
            read = { key ->
                val connection = iconTransport().stream(
                    "/v1/app-icons/$key",
                    headers = mapOf("Accept-Encoding" to "identity"),
                )
                try {
                    // 200 returns the body, 404 means no icon and yields null, and any other
                    // status raises HttpFault.
                    when (val status = connection.responseCode) {
                        200 -> connection.inputStream.use { input ->
                            val output = ByteArrayOutputStream()
                            // The body is copied in chunks so oversized icons are rejected without
                            // reading them fully.
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                // The limit is strict: a 32768-byte icon passes, while a 32769th
                                // byte throws icon_size.
                                if (output.size() > 32768) {
                                    throw IOException("icon_size")
                                }
                            }
                            output.toByteArray()
                        }

                        404 -> null
                        else -> throw HttpFault(status, "http_error")
                    }
                } finally {
                    // Runs on every path, including the size and HTTP errors.
                    connection.disconnect()
                }
            },
        )
    }
    val backup by lazy { BackupRuntime(this) }
    val restore by lazy { RestoreRuntime(this) }
    val settings by lazy { SettingsStore(store) }
    val personal by lazy { PersonalStore(store, registry) }
    internal val authors = AuthorStore(store)
    val authorFiles = AuthorFiles(store, directory)
    val replace by lazy { ReplaceRuntime(this) }
    /**
     * Kept as Lazy objects so returnsCreated and deletionCreated can check isInitialized without
     * creating the runtimes.
     */
    private val returnsRuntime = lazy { ReturnRuntime(this) }
    private val deletionRuntime = lazy { AccountDeletionRuntime(this) }
    val returns: ReturnRuntime by returnsRuntime
    val deletion: AccountDeletionRuntime by deletionRuntime
    private val statusScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val status = MutableStateFlow(
        "Офлайн-копия · preview",
    )
    val calendars by lazy { CalendarRuntime(this, calendarSource) }
    val collectors by lazy { CollectorRuntime(this, healthSource, usageSource, healthBackground) }
    /**
     * Holds the store change version, the editor and the source catalogue. Volatile makes a
     * snapshot written on one thread visible to readers on others.
     */
    @Volatile private var settingsSnapshot: Triple<Long, SettingsEditor, List<String>>? = null
    /**
     * Возвращает последний снимок настроек, если хранилище с тех пор не
     * менялось; иначе null.
     */
    internal fun peekSettingsSnapshot(): Pair<SettingsEditor, List<String>>? =
        settingsSnapshot
            ?.takeIf { it.first == store.changes.value }
            ?.let { it.second to it.third }

    /**
     * Example: the version is 7 when the read starts. If the store moves to 8 during the read, the
     * data is still returned but not cached, so peekSettingsSnapshot never serves a mixed
     * snapshot.
     */
    internal fun loadSettingsSnapshot(): Pair<SettingsEditor, List<String>> {
        // Снимок кэшируется, только если за время чтения хранилище не изменилось.
        val (version, loaded, catalogue) = store.readSnapshot {
            val version = store.changes.value
            Triple(version, settings.load(), settings.sourceCatalog())
        }
        if (store.changes.value == version) {
            settingsSnapshot = Triple(version, loaded, catalogue)
        }
        return loaded to catalogue
    }
    val mutex = Mutex()

    /**
     * Вычисляет строку локального статуса без побочных эффектов; null, если
     * база закрыта или чтение не удалось.
     */
    private fun computeIdleLocalStatus(): String? = runCatching {
        // Returning null makes the caller leave the current status untouched.
        if (!store.room.isOpen) return@runCatching null
        if (replicaHydrated) return@runCatching replicaStatus()
        if (link.mode == "restore" && store.scalar("SELECT count(*) FROM replica_lifecycle") == 0L) {
            return@runCatching "Ожидание восстановления через компьютер"
        }
        "Загрузка дневника продолжится при подключении"
    }.getOrNull()

    /**
     * The gate is checked before and again after computing, because the status or the worker mutex
     * can change while the database is read.
     */
    fun refreshLocalStatus() {
        if (
            shouldRefreshLocalSyncStatus(
                currentStatus = status.value,
                workerLocked = mutex.isLocked,
            )
        ) {
            if (Looper.getMainLooper()?.thread === Thread.currentThread()) {
                /**
                 * С главного потока чтение базы уходит в фоновый scope;
                 * повторная проверка не даёт перезаписать более новый статус.
                 */
                statusScope.launch {
                    val nextStatus = computeIdleLocalStatus() ?: return@launch
                    if (
                        shouldRefreshLocalSyncStatus(
                            currentStatus = status.value,
                            workerLocked = mutex.isLocked,
                        )
                    ) {
                        status.value = nextStatus
                    }
                }
            } else {
                // Off the main thread the database is read synchronously on the caller's thread.
                val nextStatus = computeIdleLocalStatus() ?: return
                if (
                    shouldRefreshLocalSyncStatus(
                        currentStatus = status.value,
                        workerLocked = mutex.isLocked,
                    )
                ) {
                    status.value = nextStatus
                }
            }
        }
    }

    /**
     * True for data left by an older preview: link mode none, rows in sync or writer, and no
     * lifecycle row.
     */
    val legacyReplica: Boolean
        get() = link.mode == "none" &&
            (store.scalar("SELECT count(*) FROM sync") > 0 || store.scalar("SELECT count(*) FROM writer") > 0) &&
            store.scalar("SELECT count(*) FROM replica_lifecycle") == 0L

    /** Реплика загружена, когда lifecycle находится в состоянии ready. */
    val replicaHydrated: Boolean
        get() = store.scalar("SELECT count(*) FROM replica_lifecycle WHERE state='ready'") == 1L

    /** Число файлов текущих ревизий, ещё не подтверждённых локально. */
    val missingFiles: Long
        get() = store.scalar(MISSING_FILES)

    /**
     * Ready means hydrated with every current-revision file verified.
     */
    val replicaReady: Boolean get() = replicaHydrated && missingFiles == 0L

    /**
     * Both branches require hydration, so pushing needs mode new or restore, a hydrated replica
     * and no hold reason.
     */
    val pushAllowed: Boolean
        get() = hold.reason() == null &&
            ((link.mode == "new" && replicaHydrated) || (link.mode == "restore" && replicaHydrated))

    val collectionAllowed: Boolean get() = admission.reason() == null

    /**
     * Collectors are scheduled through collectors.schedule() when there is no scheduling seam, or
     * when its collectors() returns null.
     */
    fun admissionChanged() {
        if (!collectionAllowed) return
        seams.scheduling?.collectors() ?: collectors.schedule()
        collectors.foreground.request()
        admissionChanges.value += 1L
    }

    /**
     * Missing files take precedence. With 3 unverified files the photo line shows 3; only at 0
     * does the backlog-based sync line appear.
     */
    fun replicaStatus(): String {
        val missing = missingFiles
        if (missing > 0) {
            return "Офлайн-копия загружена · фотографий к загрузке: $missing"
        }
        val backlog = SyncBacklog.read(store)
        return syncStatusLine(
            0L,
            backlog.inFlight,
            backlog.waiting,
            backlog.attention,
        )
    }

    /**
     * Принимает системный часовой пояс в настройки, если устройство подключено
     * и реплика загружена; при ошибке возвращает false.
     */
    fun adoptLocalZone(): Boolean = runCatching {
        // This return exits adoptLocalZone directly with false.
        if (!link.connected || !replicaHydrated) return false
        settings.adoptLocalZone(
            mode = link.mode,
            localZone = ZoneId.systemDefault().id,
        )
    }.getOrDefault(false)

    /**
     * Собирает сетевые службы для цели [purpose]; null, если подключения нет,
     * writer неизвестен или цель сейчас не допускается.
     */
    fun connection(purpose: String = "ordinary"): Services? {
        // Builds a new transport, ReplicaSync and outboxes on each call; nothing is cached between
        // calls.
        if (!hold.admits(purpose) || !link.connected) return null
        val writer = link.writer ?: return null
        val http = PreviewTransport(link.authorizer(purpose))
        val replica = ReplicaSync(
            store,
            PageApply(store, registry),
            http,
            directory,
        )
        return Services(
            http,
            replica,
            NoteOutbox(
                store,
                http,
                writer,
                CollectorOutbox(
                    store,
                    registry,
                ),
                AuthorOutbox(
                    store,
                    authorFiles,
                ),
                PersonalOutbox(personal),
            ),
            ReplicaLifecycle(store, http, replica),
        )
    }

    fun services(): Pair<ReplicaSync, NoteOutbox>? = connection()?.let { it.replica to it.outbox }

    /**
     * Read failures surface as null progress.
     */
    fun lifecycleProgress(): ReplicaLifecycle.Progress? = runCatching {
        ReplicaLifecycle.progressOf(store)
    }.getOrNull()

    /**
     * Возвращает writer для отправки intent, проверяя, что устройство и
     * датасет не сменились с момента его создания.
     */
    fun intentWriter(scope: String? = null): String {
        // The hold is checked first, then an observed writer, then identity, then the dataset
        // scope.
        hold.check()
        if (link.writerObserved != null) throw ReplacementHold("writer_observed")
        val writer = link.writer ?: throw DispatchContextChanged("identity")
        val pair = datasetScope(store)
        if (scope != null && scope != pair) throw DispatchContextChanged("dataset")
        // The part of the dataset scope before ':' is compared only when it is a UUID. For a
        // non-UUID prefix, the link's writer is returned without that comparison.
        val authorized = pair.substringBefore(':')
            .takeIf(BackupFormat::isUuid) ?: return writer
        if (authorized != writer) throw DispatchContextChanged("writer")
        return authorized
    }

    internal val returnsCreated: Boolean get() = returnsRuntime.isInitialized()

    internal val deletionCreated: Boolean get() = deletionRuntime.isInitialized()

    /**
     * A LinkUnreadable raised by any gate becomes the read-only status and a null Operation.
     */
    fun enqueue(): Operation? {
        return try {
            enqueueNow()
        } catch (unreadable: LinkUnreadable) {
            status.value = LINK_UNREADABLE
            null
        }
    }

    /**
     * Order matters: the deletion, account-deleted and return_ reasons get their own messages
     * before the generic hold check further down. Every early exit sets status and returns null.
     */
    private fun enqueueNow(): Operation? {
        val lifecycleGate = hold.reason()
        if (lifecycleGate == "deletion_pending") {
            status.value = "Удаление аккаунта · проверяем результат · новые записи приостановлены"
            return null
        }
        if (lifecycleGate == "account_deleted") {
            status.value = "Аккаунт удалён · дневник ведётся только на этом телефоне"
            return null
        }
        if (hold.reason()?.startsWith("return_") == true) {
            status.value = "Возврат аккаунта · дневник открыт только для чтения"
            return null
        }
        if (!link.connected) {
            status.value = when {
                link.mode == "revoked" -> "Телефон отключён от аккаунта · записи сохранены локально"
                legacyReplica -> "Офлайн-копия прежнего preview · подключение к новому аккаунту недоступно"
                else -> "Не подключено · записи сохранены на телефоне"
            }
            return null
        }
        if (link.mode == "choose") {
            status.value = "Аккаунт подключён · выберите новый дневник или восстановление"
            return null
        }
        if (hold.reason() != null) {
            status.value = "Идёт замена дневника · дневник открыт только для чтения"
            return null
        }
        // The idle status is refreshed before work is handed off.
        refreshLocalStatus()
        // A scheduling seam replaces WorkManager entirely, and no Operation is returned.
        seams.scheduling?.let { scheduling ->
            scheduling.sync()
            return null
        }
        // One unique chain: APPEND_OR_REPLACE queues behind unfinished sync work, or starts fresh
        // if the earlier work failed or was cancelled. It runs only with network and retries with
        // linear 10-second backoff.
        return WorkManager.getInstance(context).enqueueUniqueWork(
            "diary-preview-sync",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequest.Builder(PreviewSyncWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .build(),
        )
    }

    /**
     * Local reads run on the IO dispatcher.
     */
    suspend fun day(
        date: LocalDate,
        includePulse: Boolean = true,
    ): DayView =
        withContext(Dispatchers.IO) { reader.day(date, includePulse) }

    /** Последний день, известный локальному читателю; читается на IO. */
    suspend fun latest(): LocalDate =
        withContext(Dispatchers.IO) { reader.latestDay() }

    /**
     * The note is written locally through an outbox without a transport, so saving works offline.
     * enqueue's result is ignored.
     */
    suspend fun save(
        entry: DayEntry?,
        date: LocalDate,
        title: String?,
        text: String?,
        chosen: AuthorTime? = null,
        known: Instant = Instant.now(),
        end: NoteEnd.Edit = NoteEnd.Edit.Untouched,
    ): ByteArray = withContext(Dispatchers.IO) {
        NoteOutbox(store).saveAt(entry?.id, date, title, text, chosen, known, end).also { enqueue() }
    }

    /**
     * Offline or under a hold, services() is null, so the resolution is skipped. enqueue still
     * runs, and its Operation is returned.
     */
    suspend fun resolve(entry: DayEntry, keep: Boolean): Operation? = withContext(Dispatchers.IO) {
        services()?.second?.resolve(entry.id, entry.generation, keep, entry.baseRev)
        enqueue()
    }

    /** Транспорт для иконок с токенами текущего контекста историй. */
    private fun iconTransport(): PreviewTransport {
        // Without a story context there are no tokens, so icon requests fail as not_connected.
        val tokens = stories.current() ?: throw IOException("not_connected")
        return PreviewTransport(ContextTokens(link, tokens) { datasetScope(store) })
    }

    /**
     * Bundles the per-connection objects; all of them share the one transport.
     */
    class Services(
        val http: PreviewTransport,
        val replica: ReplicaSync,
        val outbox: NoteOutbox,
        val lifecycle: ReplicaLifecycle,
    )

    companion object {
        const val LINK_UNREADABLE = "Запись подключения не читается · дневник открыт только для чтения"
        /**
         * Counts file objects that match an entity's current revision and have no progress row or
         * an unverified one.
         */
        const val MISSING_FILES =
            "SELECT count(*) FROM file_object f CROSS JOIN entity e ON e.id=f.id AND e.rev=f.rev LEFT JOIN file_progress p ON p.id=f.id WHERE coalesce(p.verified,0)=0"
    }
}
