/*
 * Stores a JSON pointer file naming the replica database, files directory and generation to open,
 * and reconciles it with activation state and a barrier flag. chooseActive picks the Choice to
 * open, and problemActive later checks an opened Choice against the same inputs. A barrier makes
 * the pointer win; otherwise disagreements are labelled with a problem code. The fallback is the
 * activation record's generation when its database exists, and the defaults otherwise. The Context
 * overloads read the pointer from noBackupFilesDir and state from DeviceLink.
 */
package app.ralrevel.preview

import android.content.Context
import java.io.File

/** Pointer file naming the replica generation to open. */
object ReplicaPointers {
    const val DEFAULT_DB = "diary-preview-v1.db"
    const val DEFAULT_FILES = "diary-preview-files"
    /**
     * A subset of the problem codes below; replica_unconfirmed, replica_switched and the link and
     * receipt codes are not in it.
     */
    val RECOVERABLE = setOf("pointer_missing", "pointer_unreadable", "pointer_mismatch")

    fun file(root: File) = File(root, "replica-active.json")
    fun read(f: File): ReplicaPointer? {
        // A missing file yields null without consulting ReplicaPointer.of.
        if (!f.exists()) return null
        // Unparseable content is handed to ReplicaPointer.of as null.
        return ReplicaPointer.of(try {
            jObj(parseJson(f.readBytes()))
        } catch (e: Exception) { null })
    }
    fun write(f: File, p: ReplicaPointer) = BackupFiles.write(f, backupJsonText(p.obj()))

    /** [chooseActive] over a barrier/receipt pair. */
    fun choose(f: File, link: () -> Pair<ReplaceBarrier?, ReplaceReceipt>, exists: (String) -> Boolean):
            Choice = chooseActive(f, {
                // Only the presence of a barrier is passed on; the receipt is wrapped as an
                // ActivationRecord.
                val (b, r) = link(); (b != null) to ActivationRecord.current(null, false, r, false)
            }, exists)

    /**
     * Picks the generation to open from the pointer file and the activation
     * state. With a barrier the pointer wins; otherwise any disagreement
     * between pointer and activation state is reported in [Choice.problem].
     */
    fun chooseActive(
        f: File,
        state: () -> Pair<Boolean, ActivationRecord>,
        exists: (String) -> Boolean,
    ): Choice {
        // A throw from read becomes a failure, which is reported as pointer_unreadable and kept
        // apart from a null, missing pointer.
        val loaded = try { Result.success(read(f)) } catch (e: Exception) { Result.failure(e) }
        val o = loaded.getOrNull()
        val (barrier, journal) = try { state() } catch (e: Exception) {
            // If activation state cannot be read, the pointer alone decides, falling back to the
            // defaults.
            return chooseActive(o).copy(problem = "link_unreadable")
        }
        // Example: with seq 3 and an existing journal.db, named becomes the fallback choice; with
        // seq 0 or a missing database there is none.
        val named = if (journal.seq > 0 && exists(journal.db))
            Choice(journal.db, journal.files, journal.generation, null) else null
        return when {
            // This is checked before the barrier, so a barrier does not mask an unreadable
            // pointer.
            loaded.isFailure ->
                (named ?: chooseActive(null)).copy(problem = "pointer_unreadable")
            barrier -> o?.let { chooseActive(it) } ?: named ?: chooseActive(null)
            // With no activation recorded, the pointer is still opened but is flagged, unless
            // there is no pointer.
            journal.seq == 0L -> chooseActive(o).let { c ->
                c.copy(problem = if (o == null) null else "replica_unconfirmed") }
            o == null -> (named ?: chooseActive(null)).copy(problem = "pointer_missing")
            else -> when (ActivationOrder.compare(o, journal)) {
                "same" -> chooseActive(o)
                "ahead" -> chooseActive(o).copy(problem = "replica_unconfirmed")
                else -> (named ?: chooseActive(o)).copy(problem = "pointer_mismatch")
            }
        }
    }

    /**
     * A null pointer gives the defaults at generation 0.
     */
    private fun chooseActive(pointer: ReplicaPointer?) = when {
        pointer != null -> Choice(pointer.db, pointer.files, pointer.generation, null)
        else -> Choice(DEFAULT_DB, DEFAULT_FILES, 0L, null)
    }

    /** App chooser: strict activation state, raw durability barrier beside it. */
    fun choose(context: Context): Choice {
        val link = DeviceLink(context)
        return chooseActive(file(context.noBackupFilesDir),
            { link.anyBarrier() to link.activationStrict() },
            { context.getDatabasePath(it).exists() })
    }

    fun problem(opened: Choice, pointer: () -> ReplicaPointer?, barrier: ReplaceBarrier?, receipt: ReplaceReceipt?) =
        problemActive(opened, pointer, barrier != null, ActivationRecord.current(null, false, receipt, false))

    /** Problem with the opened generation, or null when it is the expected one. */
    fun problemActive(opened: Choice, pointer: () -> ReplicaPointer?, barrier: Boolean, a: ActivationRecord): String? {
        // A throwing pointer read is reported before the barrier is considered.
        val o = try { pointer() } catch (e: Exception) { return "pointer_unreadable" }
        return when {
            // Under a barrier, any opened generation is accepted.
            barrier -> null
            // With no activation, only an absent pointer plus the default generation counts as
            // expected.
            a.seq == 0L -> if (o == null && problemActiveSame(opened, DEFAULT_DB, DEFAULT_FILES, 0L)) null else "replica_unconfirmed"
            o == null -> "pointer_missing"
            else -> when (ActivationOrder.compare(o, a)) {
                "same" -> if (problemActiveSame(opened, a.db, a.files, a.generation)) null else "replica_switched"
                "ahead" -> "replica_unconfirmed"
                else -> "pointer_mismatch"
            }
        }
    }

    /**
     * The problem field of opened is ignored.
     */
    private fun problemActiveSame(opened: Choice, db: String, files: String, generation: Long) =
        opened.db == db && opened.files == files && opened.generation == generation

    /** Strict pointer + raw barrier against the opened generation. */
    fun problem(context: Context, opened: Choice, link: DeviceLink): String? {
        // Only BackupFault maps to receipt_unreadable; other exceptions propagate.
        val journal = try {
            link.activationStrict()
        } catch (fault: BackupFault) { return "receipt_unreadable" }
        val barrier = try { link.anyBarrier() } catch (e: Exception) { return "link_unreadable" }
        return problemActive(opened, { read(file(context.noBackupFilesDir)) }, barrier, journal)
    }

    /**
     * A null problem means no disagreement was detected.
     */
    data class Choice(val db: String, val files: String, val generation: Long, val problem: String?)
}
