/*
 * Keeps the editing session for a list of photos as StateFlows the UI observes, where each photo
 * carries an ordered node pipeline that ExportRenderer renders for gallery thumbnails, look
 * previews and exports. Pipeline edits follow one path: read activeIndex and photos, record an
 * undo snapshot of the old pipeline, publish a new list holding a copied Photo, then schedule a
 * debounced write of the draft session to SharedPreferences. Imports decode through RawDecoder,
 * keep a JPEG preview in the cache directory and start from the selected import recipe. At start
 * the saved draft and recipes are read back, and previews come from the disk cache or a new
 * decode. Exports decode the source again, render it and write the result to MediaStore with
 * selected EXIF tags copied.
 */
package app.jalvenex.ui

import android.app.Application
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.exifinterface.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.jalvenex.engine.ExportRenderer
import app.jalvenex.engine.model.AdjustNode
import app.jalvenex.engine.model.Catalog
import app.jalvenex.engine.model.ChannelSwapNode
import app.jalvenex.engine.model.CropNode
import app.jalvenex.engine.model.CurvesNode
import app.jalvenex.engine.model.FadeNode
import app.jalvenex.engine.model.GrainNode
import app.jalvenex.engine.model.HalationNode
import app.jalvenex.engine.model.HslNode
import app.jalvenex.engine.model.InputNode
import app.jalvenex.engine.model.LensNode
import app.jalvenex.engine.model.LocalNode
import app.jalvenex.engine.model.LookNode
import app.jalvenex.engine.model.LutNode
import app.jalvenex.engine.model.Node
import app.jalvenex.engine.model.SharpenNode
import app.jalvenex.engine.model.VignetteNode
import app.jalvenex.model.DraftPhoto
import app.jalvenex.model.DraftSession
import app.jalvenex.model.Photo
import app.jalvenex.model.Recipe
import app.jalvenex.raw.RawDecoder
import java.io.File
import java.util.UUID
import kotlin.collections.ArrayDeque
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Single graded pipeline per photo. The gallery shows the output of that same pipeline
 * (including look and LUT nodes), never a separate variant.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Replaced as a whole list on every change, never mutated in place; list order defines the
     * indices held by activeIndex.
     */
    val photos = MutableStateFlow<List<Photo>>(emptyList())
    /**
     * -1 means no photo is open; removePhoto and loadDraftSession keep it within -1..lastIndex.
     */
    val activeIndex = MutableStateFlow(-1)
    /**
     * Started eagerly in viewModelScope, so it has a value from construction; null whenever
     * activeIndex is outside the current list.
     */
    val activePhoto = combine(photos, activeIndex) { list, idx ->
        if (idx in list.indices) list[idx] else null
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * True only while the coroutine started by addPhoto is decoding and caching a new photo.
     */
    val isLoading = MutableStateFlow(false)
    val recipes = MutableStateFlow<List<Recipe>>(emptyList())
    /**
     * Recipe whose nodes seed newly imported photos; null means the default Adjust + Curves pair.
     * setImportRecipe and loadRecipes only accept ids present in recipes.
     */
    val activeImportRecipeId = MutableStateFlow<String?>(null)

    /**
     * LUT .cube text keyed by LutNode id. Renders look the text up per node and pass an empty
     * string when an id has no entry.
     */
    val lutContents = HashMap<String, String>()
    /**
     * LutNode id to the absolute path of its saved .cube copy; this map of paths, not the text, is
     * what the draft session stores.
     */
    private val lutFiles = HashMap<String, String>()
    /**
     * One Json setup serves recipes and the draft session. The "nodeType" discriminator names each
     * Node subtype in the JSON, unknown keys are skipped when decoding, and default field values
     * are written out.
     */
    private val recipeJson = Json { ignoreUnknownKeys = true; encodeDefaults = true; classDiscriminator = "nodeType" }
    /**
     * Recipes and the draft session live in two separate preference files, so clearing one leaves
     * the other.
     */
    private val recipePrefs = application.getSharedPreferences("jalvenex_recipes", Context.MODE_PRIVATE)
    private val sessionPrefs = application.getSharedPreferences("jalvenex_session", Context.MODE_PRIVATE)
    /**
     * The pending debounced draft write; each persistDraftSession call cancels it and starts a new
     * one.
     */
    private var persistJob: Job? = null

    /**
     * Created again on every call, so a deleted folder is recreated before a LUT is written.
     */
    private fun lutDir(): File =
        File(getApplication<Application>().getExternalFilesDir(null), "luts").apply { mkdirs() }

    /**
     * Photo id to a graded thumbnail of the full pipeline, longest side at most
     * GALLERY_THUMB_MAX_PX unless the source is already smaller.
     */
    val gradedThumbs = MutableStateFlow<Map<String, Bitmap>>(emptyMap())
    /**
     * Photo id to the pipeline hashCode its current thumbnail was rendered from; only updated
     * after a successful render.
     */
    private val gradedThumbHashes = HashMap<String, Int>()
    /**
     * Filled by fillLookPreviews; refreshLookPreviews treats it as complete when its size equals
     * Catalog.LOOKS.size.
     */
    val lookPreviews = MutableStateFlow<Map<String, Bitmap>>(emptyMap())
    /**
     * Key of the last look-preview request, built from the photo id and its pipeline without
     * LookNodes.
     */
    internal var lookPreviewKey: Int? = null
    /**
     * Kept so a newer refresh can cancel the running one.
     */
    private var lookPreviewJob: Job? = null
    private var gradedThumbJob: Job? = null

    /**
     * Per photo id, whole-pipeline snapshots with the newest at the end, capped at MAX_UNDO_STEPS.
     */
    private val undoStacks = HashMap<String, ArrayDeque<List<Node>>>()
    /**
     * Per photo id; any newly recorded edit clears it, so redo only follows undo.
     */
    private val redoStacks = HashMap<String, ArrayDeque<List<Node>>>()
    /**
     * Time of the last recordUndoSnapshot call per photo, used to merge rapid edits; undo and redo
     * remove the entry so the following edit always starts a new step.
     */
    private val undoLastPush = HashMap<String, Long>()
    /**
     * These two mirror whether the active photo's undo and redo stacks are non-empty;
     * updateUndoState refreshes them.
     */
    val canUndo = MutableStateFlow(false)
    val canRedo = MutableStateFlow(false)
    val hasCopiedEdits = MutableStateFlow(false)
    /**
     * Snapshot from copyEditsFromActive, without InputNode and LutNode entries.
     */
    private var copiedEdits: List<Node> = emptyList()

    /**
     * loadRecipes runs on the constructing thread; the IO block runs after it, so an imported
     * draft never sees an empty recipe list that is still loading.
     */
    init {
        loadRecipes()
        viewModelScope.launch(Dispatchers.IO) {
            // Drop the legacy edit-history key left behind by older builds.
            sessionPrefs.edit().remove(KEY_EDIT_HISTORY_LEGACY).apply()
            // Runs before loadDraftSession, so restoreDraftPreviews never reads preview files
            // written in an older cache format.
            migratePreviewCacheIfNeeded()
            // Bails out if photos is already non-empty, for example when an import finished first.
            loadDraftSession()
        }
    }

    companion object {
        private const val KEY_RECIPES = "recipes"
        private const val KEY_ACTIVE_RECIPE = "active_recipe"
        private const val KEY_DRAFT_SESSION = "draft_session"
        private const val KEY_EDIT_HISTORY_LEGACY = "edit_history"
        private const val KEY_PREVIEW_CACHE_VERSION = "preview_cache_version"
        /**
         * Raising this deletes the cached previews once on the next start, because the stored
         * version is then lower.
         */
        private const val PREVIEW_CACHE_VERSION = 1
        private const val GALLERY_THUMB_MAX_PX = 512
        internal const val LOOK_PREVIEW_MAX_PX = 160
        /**
         * When a push makes the stack longer than this, the oldest snapshot is dropped.
         */
        private const val MAX_UNDO_STEPS = 50
        /**
         * An edit counts as a new undo step only when at least this long has passed since the
         * previous recorded edit of the same photo.
         */
        private const val UNDO_COALESCE_MS = 800L
        /** Pixel cap for the default (non-full-resolution) export decode. */
        private const val MAX_FULL_EXPORT_PIXELS = 24_000_000
    }

    /** Clears preview caches written by an older cache format. */
    private fun migratePreviewCacheIfNeeded() {
        // A missing key reads as 0, so a first start also runs the delete, which then finds
        // nothing.
        if (sessionPrefs.getInt(KEY_PREVIEW_CACHE_VERSION, 0) < PREVIEW_CACHE_VERSION) {
            // Wrapped so a failed delete still lets the version be written and the check not
            // repeat.
            runCatching { File(getApplication<Application>().cacheDir, "previews").deleteRecursively() }
            sessionPrefs.edit { putInt(KEY_PREVIEW_CACHE_VERSION, PREVIEW_CACHE_VERSION) }
        }
    }

    /**
     * A URI already in the list is only selected again; nothing is decoded and no second photo is
     * added.
     */
    fun addPhoto(uri: Uri, contentResolver: ContentResolver) {
        val existingIdx = photos.value.indexOfFirst { it.uri == uri }
        if (existingIdx >= 0) {
            selectPhoto(existingIdx)
            return
        }
        // Launched on viewModelScope's default dispatcher; only the preview cache write is moved
        // to IO here.
        viewModelScope.launch {
            isLoading.value = true
            try {
                val cacheDir = getApplication<Application>().cacheDir
                val sourceName = getSourceFileName(uri, contentResolver)
                // half = true asks for the reduced decode used for previews; exports decode again.
                val decoded = RawDecoder.decodeUri(uri, contentResolver, cacheDir, half = true)
                // The photo's name is the export file name derived from the source name, and isRaw
                // comes from the source extension.
                val photo = Photo(
                    id = UUID.randomUUID().toString(),
                    uri = uri,
                    name = outputFileName(sourceName),
                    pipeline = buildImportPipeline(),
                    preview = decoded.bitmap,
                    isRaw = isRawSource(sourceName),
                )
                // Keep a disk copy of the preview so it can be restored later.
                withContext(Dispatchers.IO) { cachePreviewJpeg(photo.id, decoded.bitmap) }
                // The new photo is appended and made active, so activeIndex becomes its index, the
                // new lastIndex.
                photos.value = photos.value + photo
                activeIndex.value = photos.value.lastIndex
                updateUndoState()
                persistDraftSession()
            } catch (e: Exception) {
                // On any failure nothing is added to photos; only the log records it.
                Log.e("JALVENEX_VM", "Failed to import photo from URI: $uri", e)
            } finally {
                isLoading.value = false
            }
        }
    }

    /**
     * Out-of-range indices are ignored without changing any state.
     */
    fun selectPhoto(index: Int) {
        if (index in photos.value.indices) {
            activeIndex.value = index
            updateUndoState()
            persistDraftSession()
            val id = photos.value[index].id
            // After switching, the newly active photo gets a full preview and every other photo
            // drops its full preview back to the cached JPEG.
            viewModelScope.launch(Dispatchers.IO) {
                ensureFullPreview(id)
                releaseInactiveFullPreviews(id)
            }
        }
    }

    /**
     * Example: with five photos and activeIndex 3, removing index 1 gives 2; removing index 3 when
     * it is the last photo clamps to the new lastIndex 2; removing the only photo gives -1.
     */
    fun removePhoto(index: Int) {
        val list = photos.value.toMutableList()
        if (index !in list.indices) return
        val removed = list.removeAt(index)
        // Only the disk preview is deleted here; refreshGradedThumbs prunes the removed photo's
        // thumbnail later.
        runCatching { previewCacheFile(removed.id).delete() }
        // History is dropped with the photo, so a later photo can never inherit it.
        undoStacks.remove(removed.id); redoStacks.remove(removed.id); undoLastPush.remove(removed.id)
        photos.value = list
        // A photo removed before the active one shifts it down by one.
        if (index < activeIndex.value) activeIndex.value -= 1
        if (activeIndex.value >= list.size) activeIndex.value = list.size - 1
        updateUndoState()
        persistDraftSession()
    }

    /** JPEG preview cached on disk per photo. */
    private fun previewCacheFile(photoId: String) =
        File(getApplication<Application>().cacheDir, "previews/$photoId.jpg")

    /**
     * Stored as quality-90 JPEG. Errors are swallowed: without a cached file the preview is
     * decoded from the source again when needed.
     */
    internal fun cachePreviewJpeg(photoId: String, bitmap: Bitmap) {
        runCatching {
            val f = previewCacheFile(photoId)
            // The folder may have been deleted by the cache migration or by the system clearing
            // the cache.
            f.parentFile?.mkdirs()
            f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
    }

    /**
     * Null when no file exists or the decode throws; BitmapFactory also returns null for an
     * unreadable file.
     */
    internal fun loadCachedPreview(photoId: String): Bitmap? {
        val f = previewCacheFile(photoId)
        if (!f.exists()) return null
        return runCatching { BitmapFactory.decodeFile(f.absolutePath) }.getOrNull()
    }

    /**
     * Runs on Main so this read-modify-write of photos happens on the same thread as the other
     * edits; a photo removed in the meantime is ignored.
     */
    private suspend fun setPreview(photoId: String, bitmap: Bitmap) {
        withContext(Dispatchers.Main) {
            val idx = photos.value.indexOfFirst { it.id == photoId }
            if (idx >= 0) {
                val list = photos.value.toMutableList()
                list[idx] = list[idx].copy(preview = bitmap)
                photos.value = list
            }
        }
    }

    /**
     * A preview in RGBA_F16 counts as already full. Previews loaded from the JPEG cache come from
     * BitmapFactory in its default config, so they are decoded again here.
     */
    private suspend fun ensureFullPreview(photoId: String) {
        val photo = photos.value.firstOrNull { it.id == photoId } ?: return
        if (photo.preview?.config == Bitmap.Config.RGBA_F16) return
        val cacheDir = getApplication<Application>().cacheDir
        val resolver = getApplication<Application>().contentResolver
        // On failure the existing preview stays in place and the error is only logged.
        runCatching { RawDecoder.decodeUri(photo.uri, resolver, cacheDir, half = true).bitmap }
            .onSuccess { setPreview(photoId, it) }
            .onFailure { Log.e("JALVENEX_VM", "Full preview decode failed", it) }
    }

    /**
     * Keeps only the open photo's full preview in memory; other photos switch back to their disk-cached preview.
     */
    internal suspend fun releaseInactiveFullPreviews(activePhotoId: String) {
        // Photos with no cached JPEG keep their RGBA_F16 preview, because the let block only runs
        // on a successful load.
        photos.value
            .filter { it.id != activePhotoId && it.preview?.config == Bitmap.Config.RGBA_F16 }
            .forEach { p ->
                loadCachedPreview(p.id)?.let { setPreview(p.id, it) }
            }
    }

    /** Re-renders a graded thumb only when its pipeline hash changed or the thumb is missing. */
    fun refreshGradedThumbs() {
        // The previous job is cancelled, and the new job joins it before touching the thumbnail
        // maps.
        val previous = gradedThumbJob
        previous?.cancel()
        gradedThumbJob = viewModelScope.launch(Dispatchers.IO) {
            // A cancelled job may still be writing the thumb it was rendering; wait for it.
            previous?.join()
            // One renderer serves every photo in this run.
            val renderer = ExportRenderer(getApplication())
            for (photo in photos.value) {
                // Cancellation is only checked between photos; a render already in progress
                // finishes.
                if (!isActive) return@launch
                // List.hashCode combines each node's hash, so a change to any node's fields
                // normally gives a new marker.
                val marker = photo.pipeline.hashCode()
                // A photo is skipped only when the marker matches and its thumbnail is still
                // present.
                if (gradedThumbHashes[photo.id] == marker && gradedThumbs.value.containsKey(photo.id)) continue
                // Uses the in-memory preview, then the disk cache, and skips the photo when
                // neither exists.
                val source = photo.preview ?: loadCachedPreview(photo.id) ?: continue
                runCatching {
                    // Example: a 4000×3000 source gives scale 0.128 and a 512×384 thumb; a 400×300
                    // source gives scale above 1 and is used unscaled.
                    val scale = GALLERY_THUMB_MAX_PX / maxOf(source.width, source.height).toFloat()
                    val small = if (scale < 1f) {
                        Bitmap.createScaledBitmap(
                            source, (source.width * scale).toInt().coerceAtLeast(1),
                            (source.height * scale).toInt().coerceAtLeast(1), true,
                        )
                    } else source
                    // A LUT whose text is missing is rendered with an empty string.
                    val lutContentsMap = photo.pipeline.filterIsInstance<LutNode>().associate { node ->
                        node.id to (lutContents[node.id] ?: "")
                    }
                    val thumb = renderer.export(small, photo.pipeline, lutContentsMap)
                    // Only the scaled copy is recycled; the photo's own preview bitmap is still in
                    // use.
                    if (small !== source) small.recycle()
                    // The marker is stored only after a successful render, so a failed photo is
                    // tried again on the next refresh.
                    gradedThumbHashes[photo.id] = marker
                    gradedThumbs.value = gradedThumbs.value + (photo.id to thumb)
                }.onFailure { Log.w("JALVENEX_VM", "Graded thumb failed for ${photo.name}", it) }
            }
            // Thumbnails of removed photos are pruned after the loop; a run that returned on
            // cancellation skips this step.
            val alive = photos.value.map { it.id }.toSet()
            if (gradedThumbs.value.keys.any { it !in alive }) {
                gradedThumbs.value = gradedThumbs.value.filterKeys { it in alive }
                gradedThumbHashes.keys.retainAll(alive)
            }
        }
    }

    /** Renders the active photo through each look; skipped while the cache key is unchanged. */
    fun refreshLookPreviews() {
        // LookNodes are left out of the base, so choosing another look does not change the key or
        // rebuild the previews.
        val photo = activePhoto.value ?: return
        val base = photo.pipeline.filterNot { it is LookNode }
        // Int arithmetic wraps on overflow, which still gives a stable key for the same photo and
        // base.
        val key = photo.id.hashCode() * 31 + base.hashCode()
        // Skipped only when the key is unchanged and every look in the catalog already has a
        // preview.
        if (lookPreviewKey == key && lookPreviews.value.size == Catalog.LOOKS.size) return
        lookPreviewJob?.cancel()
        // The photo, key and base are captured now; later edits start a new job through another
        // call.
        lookPreviewJob = viewModelScope.launch(Dispatchers.IO) { fillLookPreviews(this, photo, key, base) }
    }

    // ── Undo / redo ───────────────────────────────────────────────────────

    private fun recordUndoSnapshot(photoId: String, before: List<Node>) {
        val now = System.currentTimeMillis()
        val stack = undoStacks.getOrPut(photoId) { ArrayDeque() }
        val lastPush = undoLastPush[photoId] ?: 0L
        if (now - lastPush >= UNDO_COALESCE_MS || stack.isEmpty()) {
            stack.addLast(before)
            if (stack.size > MAX_UNDO_STEPS) stack.removeFirst()
        }
        undoLastPush[photoId] = now
        // A new edit makes the redo history invalid, so it is cleared even when the snapshot was
        // merged.
        redoStacks[photoId]?.clear()
        updateUndoState()
    }

    /**
     * The current pipeline goes onto the redo stack before the snapshot is restored.
     */
    fun undo() {
        val photo = activePhoto.value ?: return
        val prev = undoStacks[photo.id]?.removeLastOrNull() ?: return
        redoStacks.getOrPut(photo.id) { ArrayDeque() }.addLast(photo.pipeline)
        // Removing the timestamp makes the next edit after an undo record a new step instead of
        // merging.
        undoLastPush.remove(photo.id)
        replacePipeline(photo.id, prev)
    }

    /**
     * Mirror of undo: the current pipeline is pushed onto the undo stack and the redo snapshot is
     * restored.
     */
    fun redo() {
        val photo = activePhoto.value ?: return
        val next = redoStacks[photo.id]?.removeLastOrNull() ?: return
        undoStacks.getOrPut(photo.id) { ArrayDeque() }.addLast(photo.pipeline)
        undoLastPush.remove(photo.id)
        replacePipeline(photo.id, next)
    }

    /**
     * Records no snapshot; undo and redo manage the stacks themselves. An unknown photo id changes
     * nothing.
     */
    private fun replacePipeline(photoId: String, pipeline: List<Node>) {
        val idx = photos.value.indexOfFirst { it.id == photoId }
        if (idx < 0) return
        val list = photos.value.toMutableList()
        list[idx] = list[idx].copy(pipeline = pipeline)
        photos.value = list
        persistDraftSession()
        updateUndoState()
    }

    /**
     * Reads the active photo, so it must run after any change to activeIndex or to the stacks.
     */
    private fun updateUndoState() {
        val id = activePhoto.value?.id
        canUndo.value = id != null && undoStacks[id]?.isNotEmpty() == true
        canRedo.value = id != null && redoStacks[id]?.isNotEmpty() == true
    }

    // ── Copy / paste grade ────────────────────────────────────────────────

    fun copyEditsFromActive() {
        val photo = activePhoto.value ?: return
        copiedEdits = photo.pipeline.filterNot { it is InputNode || it is LutNode }
        hasCopiedEdits.value = copiedEdits.isNotEmpty()
    }

    /**
     * Ids not in photos are ignored. Each target gets its own undo snapshot, keeps only its first
     * InputNode, and loses all of its other nodes, LUT nodes included.
     */
    fun pasteEditsTo(photoIds: Collection<String>) {
        if (copiedEdits.isEmpty()) return
        val list = photos.value.toMutableList()
        var changed = false
        for (i in list.indices) {
            val p = list[i]
            if (p.id !in photoIds) continue
            recordUndoSnapshot(p.id, p.pipeline)
            val input = p.pipeline.firstOrNull { it is InputNode }
            // Each target gets fresh clones with new ids, so no two photos share node ids.
            val fresh = copiedEdits.map { cloneNode(it) }
            list[i] = p.copy(pipeline = listOfNotNull(input) + fresh)
            changed = true
        }
        if (changed) {
            photos.value = list
            persistDraftSession()
            // Thumbnails are only refreshed when at least one photo changed.
            refreshGradedThumbs()
        }
    }

    /** Sets or replaces the LookNode on the active photo. */
    fun setLook(lookId: String) {
        val photo = activePhoto.value ?: return
        val existingNode = photo.pipeline.filterIsInstance<LookNode>().firstOrNull()
        if (existingNode != null) {
            updateNode(existingNode.id, existingNode.copy(lookId = lookId))
        } else {
            // addNode and the following updateNode each record a snapshot, but the second call
            // normally falls within UNDO_COALESCE_MS, so one undo step removes the added look.
            val nodeId = addNode("look") ?: return
            val freshPhoto = activePhoto.value ?: return
            val newNode = freshPhoto.pipeline.firstOrNull { it.id == nodeId } as? LookNode ?: return
            updateNode(nodeId, newNode.copy(lookId = lookId))
        }
    }

    /**
     * Every node whose id matches is replaced with newNode as given; its own id is not checked
     * against nodeId.
     */
    fun updateNode(nodeId: String, newNode: Node) {
        val activeIdx = activeIndex.value
        val currentPhotos = photos.value
        if (activeIdx !in currentPhotos.indices) return

        val activePhoto = currentPhotos[activeIdx]
        recordUndoSnapshot(activePhoto.id, activePhoto.pipeline)

        val newPipeline = activePhoto.pipeline.map { if (it.id == nodeId) newNode else it }
        val updatedPhotos = currentPhotos.toMutableList().apply {
            this[activeIdx] = activePhoto.copy(pipeline = newPipeline)
        }
        photos.value = updatedPhotos
        persistDraftSession()
    }

    /**
     * Removes every node carrying that id.
     */
    fun removeNode(nodeId: String) {
        val activeIdx = activeIndex.value
        val currentPhotos = photos.value
        if (activeIdx !in currentPhotos.indices) return

        val activePhoto = currentPhotos[activeIdx]
        recordUndoSnapshot(activePhoto.id, activePhoto.pipeline)
        val newPipeline = activePhoto.pipeline.filter { it.id != nodeId }
        val updatedPhotos = currentPhotos.toMutableList().apply {
            this[activeIdx] = activePhoto.copy(pipeline = newPipeline)
        }
        photos.value = updatedPhotos
        // The LUT's text and file stay: the undo step just recorded can bring the node back.
        persistDraftSession()
    }

    /**
     * Example: [A, B, C, D] with fromIndex 0 and toIndex 2 becomes [B, C, A, D]. Both indices are
     * checked against the unchanged list before anything is recorded.
     */
    fun reorderNodes(fromIndex: Int, toIndex: Int) {
        val activeIdx = activeIndex.value
        val currentPhotos = photos.value
        if (activeIdx !in currentPhotos.indices) return

        val activePhoto = currentPhotos[activeIdx]
        val pipeline = activePhoto.pipeline.toMutableList()
        if (fromIndex !in pipeline.indices || toIndex !in pipeline.indices) return
        recordUndoSnapshot(activePhoto.id, activePhoto.pipeline)
        pipeline.add(toIndex, pipeline.removeAt(fromIndex))

        val updatedPhotos = currentPhotos.toMutableList().apply {
            this[activeIdx] = activePhoto.copy(pipeline = pipeline)
        }
        photos.value = updatedPhotos
        persistDraftSession()
    }

    /**
     * Adds a default [AdjustNode] and [CurvesNode] to the active photo when they are missing,
     * so the controls have a node to edit ([updateNode] does nothing for an absent node).
     */
    fun ensureDefaultNodes() {
        val activeIdx = activeIndex.value
        val currentPhotos = photos.value
        if (activeIdx !in currentPhotos.indices) return

        val activePhoto = currentPhotos[activeIdx]
        val defaults = mutableListOf<Node>()
        // Adjust and Curves are checked separately, so only the missing one is added.
        if (activePhoto.pipeline.none { it is AdjustNode }) defaults += AdjustNode(id = "adjust_${System.nanoTime()}")
        if (activePhoto.pipeline.none { it is CurvesNode }) defaults += CurvesNode(id = "curves_${System.nanoTime()}")
        if (defaults.isEmpty()) return

        // Insert at the first non-input node so the defaults follow any InputNode.
        val newPipeline = activePhoto.pipeline.toMutableList()
        // Example: [Input, Grain] becomes [Input, Adjust, Curves, Grain]; an empty pipeline
        // becomes [Adjust, Curves].
        val insertIndex = newPipeline.indexOfFirst { it !is InputNode }.let { if (it == -1) newPipeline.size else it }
        newPipeline.addAll(insertIndex, defaults)

        photos.value = currentPhotos.toMutableList().apply {
            this[activeIdx] = activePhoto.copy(pipeline = newPipeline)
        }
        persistDraftSession()
    }

    /**
     * An unknown kind returns null before any snapshot or change. Ids take the form kind_nanoTime,
     * the same scheme runtimeNodeId uses.
     */
    fun addNode(kind: String): String? {
        val activeIdx = activeIndex.value
        val currentPhotos = photos.value
        if (activeIdx !in currentPhotos.indices) return null

        val newNode = when (kind) {
            "adjust" -> AdjustNode(id = "adjust_${System.nanoTime()}")
            "input" -> InputNode(id = "input_${System.nanoTime()}")
            "curves" -> CurvesNode(id = "curves_${System.nanoTime()}")
            "lens" -> LensNode(id = "lens_${System.nanoTime()}", lensId = "none")
            "crop" -> CropNode(id = "crop_${System.nanoTime()}")
            "look" -> LookNode(id = "look_${System.nanoTime()}", lookId = "standard")
            "chanswap" -> ChannelSwapNode(id = "chanswap_${System.nanoTime()}")
            "halation" -> HalationNode(id = "halation_${System.nanoTime()}")
            "hsl" -> HslNode(id = "hsl_${System.nanoTime()}")
            "local" -> LocalNode(id = "local_${System.nanoTime()}")
            "fade" -> FadeNode(id = "fade_${System.nanoTime()}")
            "vignette" -> VignetteNode(id = "vignette_${System.nanoTime()}")
            "sharpen" -> SharpenNode(id = "sharpen_${System.nanoTime()}")
            "grain" -> GrainNode(id = "grain_${System.nanoTime()}")
            else -> return null
        }

        val activePhoto = currentPhotos[activeIdx]
        recordUndoSnapshot(activePhoto.id, activePhoto.pipeline)
        val newPipeline = activePhoto.pipeline.toMutableList()
        // Example: adding hsl to [Input, Adjust, Grain] gives [Input, Adjust, Hsl, Grain], keeping
        // grain last; a new GrainNode is appended at the end.
        val grainIndex = newPipeline.indexOfFirst { it is GrainNode }
        when {
            newNode is InputNode -> newPipeline.add(0, newNode) // source node goes first
            newNode !is GrainNode && grainIndex >= 0 -> newPipeline.add(grainIndex, newNode)
            else -> newPipeline.add(newNode)
        }

        val updatedPhotos = currentPhotos.toMutableList().apply {
            this[activeIdx] = activePhoto.copy(pipeline = newPipeline)
        }
        photos.value = updatedPhotos
        persistDraftSession()
        return newNode.id
    }

    /** Adds a LUT node before any grain node; the .cube text is kept in memory and on disk. Returns the new node id. */
    fun addLutNode(name: String, cubeText: String): String? {
        val activeIdx = activeIndex.value
        val currentPhotos = photos.value
        if (activeIdx !in currentPhotos.indices) return null
        val activePhoto = currentPhotos[activeIdx]
        recordUndoSnapshot(activePhoto.id, activePhoto.pipeline)
        val nodeId = "lut_${System.nanoTime()}"
        // The text is stored before the pipeline is published, so a render triggered by the update
        // finds it.
        lutContents[nodeId] = cubeText
        // If the disk write fails the text still works in memory, but lutFiles has no path, so the
        // draft session cannot restore this LUT.
        runCatching {
            val f = File(lutDir(), "$nodeId.cube")
            f.writeText(cubeText)
            lutFiles[nodeId] = f.absolutePath
        }.onFailure { Log.e("JALVENEX_VM", "Could not save LUT to disk", it) }

        val newPipeline = activePhoto.pipeline.toMutableList()
        val grainIndex = newPipeline.indexOfFirst { it is GrainNode }
        val lutNode = LutNode(id = nodeId, name = name)
        if (grainIndex >= 0) newPipeline.add(grainIndex, lutNode) else newPipeline.add(lutNode)

        photos.value = currentPhotos.toMutableList().apply {
            this[activeIdx] = activePhoto.copy(pipeline = newPipeline)
        }
        persistDraftSession()
        return nodeId
    }

    /**
     * Saves the creative part of the active pipeline (everything except input and LUT nodes)
     * as a named recipe.
     */
    fun saveCurrentRecipe(name: String) {
        val photo = activePhoto.value ?: return
        val creativeNodes = photo.pipeline
            .filterNot { it is InputNode || it is LutNode }
            .mapIndexed { index, node ->
                // Recipe nodes get ids of their own, derived from position and source id.
                cloneNode(node, "recipe_${index}_${node.id}")
            }
        // A pipeline holding only input and LUT nodes saves nothing.
        if (creativeNodes.isEmpty()) return

        // A blank name becomes "Recipe N" with N one more than the current recipe count.
        val displayName = name.trim().ifEmpty { "Recipe ${recipes.value.size + 1}" }
        val recipe = Recipe(
            id = UUID.randomUUID().toString(),
            name = displayName,
            nodes = creativeNodes,
        )
        recipes.value = recipes.value + recipe
        // A newly saved recipe becomes the import default.
        activeImportRecipeId.value = recipe.id
        persistRecipes()
    }

    /**
     * Replaces every node except the first InputNode, LUT nodes included; clones get fresh ids, so
     * applying the same recipe twice never reuses ids.
     */
    fun applyRecipe(recipeId: String) {
        val recipe = recipes.value.firstOrNull { it.id == recipeId } ?: return
        val activeIdx = activeIndex.value
        val currentPhotos = photos.value
        if (activeIdx !in currentPhotos.indices) return
        val photo = currentPhotos[activeIdx]
        recordUndoSnapshot(photo.id, photo.pipeline)
        val input = photo.pipeline.firstOrNull { it is InputNode }
        val fresh = recipe.nodes.map { cloneNode(it) }
        photos.value = currentPhotos.toMutableList().apply {
            this[activeIdx] = photo.copy(pipeline = listOfNotNull(input) + fresh)
        }
        persistDraftSession()
    }

    /**
     * Replaces the active photo's grade with a fresh [AdjustNode], keeping only its [InputNode].
     * Returns the new node's id.
     */
    fun resetActiveGrade(): String? {
        val activeIdx = activeIndex.value
        val currentPhotos = photos.value
        if (activeIdx !in currentPhotos.indices) return null
        val photo = currentPhotos[activeIdx]
        recordUndoSnapshot(photo.id, photo.pipeline)
        val source = photo.pipeline.firstOrNull { it is InputNode }
        val replacement = AdjustNode(id = "adjust_${System.nanoTime()}")
        photos.value = currentPhotos.toMutableList().apply {
            this[activeIdx] = photo.copy(pipeline = listOfNotNull(source) + replacement)
        }
        persistDraftSession()
        return replacement.id
    }

    /**
     * An id not among the recipes, or null, clears the import default.
     */
    fun setImportRecipe(recipeId: String?) {
        activeImportRecipeId.value = recipeId?.takeIf { id -> recipes.value.any { it.id == id } }
        persistRecipes()
    }

    /**
     * Deleting the current import default also clears it, so imports fall back to the default
     * pair.
     */
    fun deleteRecipe(recipeId: String) {
        recipes.value = recipes.value.filterNot { it.id == recipeId }
        if (activeImportRecipeId.value == recipeId) activeImportRecipeId.value = null
        persistRecipes()
    }

    /**
     * Blank names are ignored; an unknown id leaves the list unchanged but still writes it.
     */
    fun renameRecipe(recipeId: String, newName: String) {
        val name = newName.trim()
        if (name.isEmpty()) return
        recipes.value = recipes.value.map { recipe ->
            if (recipe.id == recipeId) recipe.copy(name = name) else recipe
        }
        persistRecipes()
    }

    /**
     * Uses the same Json setup as loading, so importRecipeFromJson can read the output.
     */
    fun recipeToJson(recipe: Recipe): String =
        recipeJson.encodeToString(recipe)

    /** Returns the imported recipe's name so the UI can confirm it in a toast. */
    fun importRecipeFromJson(json: String): String? {
        val parsed = runCatching { recipeJson.decodeFromString<Recipe>(json) }
            .onFailure { Log.e("JALVENEX_VM", "Could not import recipe", it) }
            .getOrNull() ?: return null
        val existingNames = recipes.value.map { it.name }.toSet()
        val baseName = parsed.name.ifBlank { "Imported Recipe" }
        // Example: with "Warm" and "Warm (2)" taken, the loop tries "Warm (2)" and then settles on
        // "Warm (3)".
        val uniqueName = baseName.let { name ->
            var candidate = name
            var counter = 2
            while (candidate in existingNames) candidate = "$name ($counter)".also { counter++ }
            candidate
        }
        val imported = parsed.copy(
            id = UUID.randomUUID().toString(), // avoid id collisions with existing recipes
            name = uniqueName,
            // Imported files may still carry a legacy AdjustNode exposure.
            nodes = migrateLegacyExposure(parsed.nodes),
        )
        recipes.value = recipes.value + imported
        persistRecipes()
        return uniqueName
    }

    /** Decodes the original off the main thread, renders the graded pipeline,
     * and saves the result to MediaStore. [onProgress] is called with 0..100;
     * [onComplete] receives the saved Uri as a string (or null on failure). */
    fun exportPhoto(
        photo: Photo,
        contentResolver: ContentResolver,
        quality: Int = 95,
        cropRatio: String = "original",
        fullResolution: Boolean = false,
        format: String = "jpeg",
        onProgress: (Int) -> Unit,
        onComplete: (String?) -> Unit,
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            var full: Bitmap? = null
            var graded: Bitmap? = null
            try {
                withContext(Dispatchers.Main) { onProgress(10) }
                val cacheDir = getApplication<Application>().cacheDir
                // Full resolution is opt-in; otherwise the decode is capped at MAX_FULL_EXPORT_PIXELS.
                full = if (fullResolution) {
                    // The full decode uses half = false, while the default path goes through
                    // decodeUriForExport with the pixel cap.
                    RawDecoder.decodeUri(photo.uri, contentResolver, cacheDir, half = false).bitmap
                } else {
                    RawDecoder.decodeUriForExport(photo.uri, contentResolver, cacheDir, MAX_FULL_EXPORT_PIXELS).bitmap
                }
                withContext(Dispatchers.Main) { onProgress(45) }
                // The export crop goes before any GrainNode and applies to the export only.
                val pipeline = pipelineForExport(photo.pipeline, cropRatio)
                val renderer = ExportRenderer(getApplication())
                // LUT texts are gathered from the export pipeline, so any LutNode missing from
                // lutContents renders with an empty string.
                val lutContentsMap = pipeline.filterIsInstance<LutNode>().associate { node ->
                    node.id to (lutContents[node.id] ?: "")
                }
                graded = renderer.export(full, pipeline, lutContentsMap)
                withContext(Dispatchers.Main) { onProgress(80) }
                // saveToGallery reports failure by returning null, which reaches onComplete as
                // null without an exception.
                val uri = saveToGallery(graded, photo.name, quality, contentResolver, format, photo.uri)
                withContext(Dispatchers.Main) { onProgress(100) }
                withContext(Dispatchers.Main) { onComplete(uri?.toString()) }
            } catch (e: Throwable) {
                Log.e("JALVENEX_VM", "Export of ${photo.name} failed", e)
                withContext(Dispatchers.Main) { onComplete(null) }
            } finally {
                // Both bitmaps are recycled after saving or failing; neither is kept in photos.
                graded?.recycle()
                full?.recycle()
            }
        }
    }

    /** Estimates white balance from near-neutral pixels of the preview and writes it to the given
     * AdjustNode, clamped to ±60. */
    fun autoWhiteBalance(nodeId: String) {
        val photo = activePhoto.value ?: return
        val bmp = photo.preview ?: return
        val adjust = photo.pipeline.firstOrNull { it.id == nodeId } as? AdjustNode ?: return

        var nr = 0.0; var ng = 0.0; var nb = 0.0; var nw = 0.0
        var ar = 0.0; var ag = 0.0; var ab = 0.0; var an = 0
        // About 48 samples per axis: for 4000×3000, stepX is 83 and stepY 62, which gives 49×49
        // samples.
        val stepX = (bmp.width / 48).coerceAtLeast(1)
        val stepY = (bmp.height / 48).coerceAtLeast(1)
        for (y in 0 until bmp.height step stepY) for (x in 0 until bmp.width step stepX) {
            val px = bmp.getPixel(x, y)
            val r = srgbToLinear(Color.red(px) / 255f)
            val g = srgbToLinear(Color.green(px) / 255f)
            val b = srgbToLinear(Color.blue(px) / 255f)
            val maxC = max(r, max(g, b))
            // Near-black and near-clipped samples, with linear maximum at most 0.02 or at least
            // 0.92, are skipped in both sums.
            if (maxC <= 0.02f || maxC >= 0.92f) continue
            val delta = maxC - min(r, min(g, b))
            ar += r; ag += g; ab += b; an++
            val neutralWeight = (1f - (delta / maxC) / 0.30f).coerceAtLeast(0f).toDouble()
            nr += r * neutralWeight; ng += g * neutralWeight; nb += b * neutralWeight; nw += neutralWeight
        }

        // Prefer near-neutral pixels; otherwise use the overall average, damped to 0.3×.
        val (temperature, tint) = when {
            // Neutral pixels are used once their total weight reaches 20; otherwise the plain
            // average result is scaled by 0.3; with no usable samples nothing changes.
            nw >= 20.0 -> neutralizeWb((nr / nw).toFloat(), (ng / nw).toFloat(), (nb / nw).toFloat())
            an > 0 -> neutralizeWb((ar / an).toFloat(), (ag / an).toFloat(), (ab / an).toFloat())
                .let { (t, u) -> Pair(t * 0.3f, u * 0.3f) }
            else -> return
        }
        // The ±60 clamp is tighter than the ±100 that neutralizeWb allows.
        updateNode(nodeId, adjust.copy(temperature = temperature.coerceIn(-60f, 60f), tint = tint.coerceIn(-60f, 60f)))
    }

    /** Point eyedropper: neutralize the exact sampled pixel with an absolute slide set. */
    fun whiteBalanceFromPixel(nodeId: String, rSrgb: Float, gSrgb: Float, bSrgb: Float) {
        val adjust = activePhoto.value?.pipeline?.firstOrNull { it.id == nodeId } as? AdjustNode ?: return
        val (temp, tint) = neutralizeWb(srgbToLinear(rSrgb), srgbToLinear(gSrgb), srgbToLinear(bSrgb))
        updateNode(nodeId, adjust.copy(temperature = temp, tint = tint))
    }

    // Maps the red/blue and green imbalance of a linear colour to temperature and tint slider values (±100).
    private fun neutralizeWb(lr: Float, lg: Float, lb: Float): Pair<Float, Float> {
        val rbSum = lr + lb
        // When red plus blue is nearly zero, temperature is 0 and the average falls back to green,
        // which makes tint 0 too.
        val temperature = if (rbSum > 1e-4f) (lb - lr) / rbSum else 0f
        val rbAvg = if (rbSum > 1e-4f) 2f * lr * lb / rbSum else lg
        val tint = if (lg > 1e-4f) 1f - rbAvg / lg else 0f
        return Pair((temperature * 285.7143f).coerceIn(-100f, 100f), (tint * 500f).coerceIn(-100f, 100f))
    }

    /**
     * Piecewise sRGB decoding: linear below the 0.04045 knee, a 2.4 power above it; for example
     * 0.5 maps to about 0.214.
     */
    private fun srgbToLinear(c: Float): Float =
        if (c <= 0.04045f) c / 12.92f else ((c + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()

    /** Imported photos start from the selected import recipe, or from a neutral
     * Adjust + Curves pair when no recipe is active. */
    private fun buildImportPipeline(): List<Node> {
        val recipe = activeImportRecipeId.value
            ?.let { id -> recipes.value.firstOrNull { it.id == id } }
        val recipeNodes = recipe?.nodes?.map { cloneNode(it) } ?: emptyList()
        // A recipe that is missing or has no nodes falls back to the default pair.
        if (recipeNodes.isNotEmpty()) return recipeNodes
        return listOf(
            AdjustNode(id = "adjust_${System.nanoTime()}"),
            CurvesNode(id = "curves_${System.nanoTime()}"),
        )
    }

    /**
     * Returns a new list; the photo's stored pipeline is never changed. Example: [Adjust, Grain]
     * becomes [Adjust, Crop, Grain], and without grain the crop goes last.
     */
    private fun pipelineForExport(pipeline: List<Node>, cropRatio: String): List<Node> {
        if (cropRatio == "original") return pipeline
        val exportCrop = CropNode(id = "export_crop_${System.nanoTime()}", aspect = cropRatio)
        val grainIndex = pipeline.indexOfFirst { it is GrainNode }
        return if (grainIndex >= 0) {
            pipeline.subList(0, grainIndex) + exportCrop + pipeline.subList(grainIndex, pipeline.size)
        } else {
            pipeline + exportCrop
        }
    }

    // ── Draft session persistence ──

    private fun loadDraftSession() {
        // The JSON is decoded before the non-empty check, so a corrupt draft is logged even when
        // photos were already added.
        val saved = sessionPrefs.getString(KEY_DRAFT_SESSION, null) ?: return
        val store = runCatching { recipeJson.decodeFromString<DraftSession>(saved) }
            .onFailure { Log.e("JALVENEX_VM", "Could not load draft session", it) }
            .getOrNull() ?: return
        // An import that finished before this point wins, and the draft is not applied over it.
        if (photos.value.isNotEmpty()) return
        lutContents.clear()
        lutFiles.clear()
        // The session's lutContents map holds file paths, as written by persistDraftSessionNow; a
        // missing file leaves that node without text.
        store.lutContents.forEach { (nodeId, path) ->
            runCatching {
                val file = File(path)
                if (file.exists()) {
                    lutFiles[nodeId] = path
                    lutContents[nodeId] = file.readText()
                }
            }
        }

        photos.value = store.photos.map { draft ->
            Photo(
                id = draft.id,
                uri = Uri.parse(draft.uri),
                name = draft.name,
                pipeline = migrateLegacyExposure(draft.pipeline),
                preview = null,
                isRaw = draft.isRaw,
            )
        }
        // Example: a saved index of 5 with three photos becomes 2; with no photos the range is
        // -1..-1, so it becomes -1.
        activeIndex.value = store.activeIndex.coerceIn(-1, photos.value.lastIndex)
        // Photos start with a null preview until this fills them in.
        restoreDraftPreviews(store.photos)
    }

    private fun restoreDraftPreviews(draft: List<DraftPhoto>) {
        if (draft.isEmpty()) return
        // draft and photos share the same order, so the active index finds the active draft entry.
        val activeId = draft.getOrNull(activeIndex.value)?.id
        viewModelScope.launch(Dispatchers.IO) {
            val resolver = getApplication<Application>().contentResolver
            val cacheDir = getApplication<Application>().cacheDir
            // Photos are handled one by one: the cached JPEG if present, otherwise a new decode
            // that is also written to the cache.
            draft.forEach { photo ->
                val cached = loadCachedPreview(photo.id)
                if (cached != null) {
                    setPreview(photo.id, cached)
                } else {
                    runCatching {
                        RawDecoder.decodeUri(Uri.parse(photo.uri), resolver, cacheDir, half = true).bitmap
                    }
                        .onSuccess {
                            cachePreviewJpeg(photo.id, it)
                            setPreview(photo.id, it)
                        }
                        .onFailure { Log.e("JALVENEX_VM", "Could not restore preview for ${photo.name}", it) }
                }
            }
            // The active photo is then upgraded to a full preview, after every cached preview is
            // in place.
            activeId?.let { ensureFullPreview(it) }
        }
    }

    /**
     * Debounced by 350 ms: calls at 0, 100 and 200 ms leave one write at about 550 ms, encoded on
     * Default.
     */
    private fun persistDraftSession() {
        persistJob?.cancel()
        persistJob = viewModelScope.launch {
            delay(350)
            withContext(Dispatchers.Default) { persistDraftSessionNow() }
        }
    }

    /** Writes the draft session immediately, without the debounce. */
    internal fun persistDraftSessionNow() {
        val store = DraftSession(
            photos = photos.value.map { photo ->
                DraftPhoto(
                    id = photo.id,
                    uri = photo.uri.toString(),
                    name = photo.name,
                    pipeline = photo.pipeline,
                    isRaw = photo.isRaw,
                )
            },
            activeIndex = activeIndex.value,
            lutContents = lutFiles.toMap(),
        )
        // The androidx edit helper applies the change asynchronously by default.
        sessionPrefs.edit {
            putString(KEY_DRAFT_SESSION, recipeJson.encodeToString(store))
        }
    }

    override fun onCleared() {
        super.onCleared()
        // A write still pending when the ViewModel is cleared is done synchronously here so the
        // last edits are kept. viewModelScope is closed before onCleared runs, so a pending write
        // shows as a cancelled job.
        if (persistJob?.isActive == true || persistJob?.isCancelled == true) {
            persistJob?.cancel()
            // Runs on the thread calling onCleared, so the write is encoded there.
            persistDraftSessionNow()
        }
    }

    /** Any extension outside the common raster formats counts as RAW. */
    private fun isRawSource(name: String): Boolean {
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext !in setOf("jpg", "jpeg", "png", "webp", "heic", "heif", "bmp", "gif")
    }

    /** Moves a legacy AdjustNode exposure onto the curves node (adding one if needed),
     * so the same exposure is not applied twice. */
    private fun migrateLegacyExposure(pipeline: List<Node>): List<Node> {
        // A pipeline without legacy exposure is returned as the same list.
        val legacy = pipeline.filterIsInstance<AdjustNode>().firstOrNull { it.exposure != 0f }
            ?: return pipeline
        val cleared = pipeline.map { node ->
            if (node === legacy) legacy.copy(exposure = 0f) else node
        }
        val curvesIndex = cleared.indexOfFirst { it is CurvesNode }
        return if (curvesIndex >= 0) {
            cleared.mapIndexed { index, node ->
                if (index == curvesIndex) (node as CurvesNode).let { it.copy(exposure = it.exposure + legacy.exposure) }
                else node
            }
        } else {
            cleared + CurvesNode(id = "curves_${System.nanoTime()}", exposure = legacy.exposure)
        }
    }

    /**
     * A blank or undecodable value gives an empty list; the stored import id is kept only if that
     * recipe still exists.
     */
    private fun loadRecipes() {
        val saved = recipePrefs.getString(KEY_RECIPES, null)
        recipes.value = if (saved.isNullOrBlank()) emptyList() else runCatching {
            recipeJson.decodeFromString<List<Recipe>>(saved).map { recipe ->
                recipe.copy(nodes = migrateLegacyExposure(recipe.nodes))
            }
        }.getOrElse {
            Log.e("JALVENEX_VM", "Could not load recipes", it)
            emptyList()
        }
        activeImportRecipeId.value = recipePrefs.getString(KEY_ACTIVE_RECIPE, null)
            ?.takeIf { id -> recipes.value.any { it.id == id } }
    }

    /**
     * A null import id passed to putString removes that key, as SharedPreferences does.
     */
    private fun persistRecipes() {
        val encoded = recipeJson.encodeToString(recipes.value)
        recipePrefs.edit {
            putString(KEY_RECIPES, encoded)
            putString(KEY_ACTIVE_RECIPE, activeImportRecipeId.value)
        }
    }

    /**
     * The when has no else branch, so each new Node subtype needs a branch here and in
     * runtimeNodeId. Without an explicit id, the clone gets kind_nanoTime.
     */
    private fun cloneNode(node: Node, id: String = runtimeNodeId(node)): Node = when (node) {
        is AdjustNode -> node.copy(id = id)
        is ChannelSwapNode -> node.copy(id = id)
        is CropNode -> node.copy(id = id)
        is CurvesNode -> node.copy(id = id)
        is FadeNode -> node.copy(id = id)
        is GrainNode -> node.copy(id = id)
        is HalationNode -> node.copy(id = id)
        is HslNode -> node.copy(id = id)
        is InputNode -> node.copy(id = id)
        is LensNode -> node.copy(id = id)
        is LocalNode -> node.copy(id = id)
        is LookNode -> node.copy(id = id)
        is LutNode -> node.copy(id = id)
        is SharpenNode -> node.copy(id = id)
        is VignetteNode -> node.copy(id = id)
    }

    /**
     * Uses the same prefixes as addNode, so cloned and newly added nodes share one id scheme.
     */
    private fun runtimeNodeId(node: Node): String = when (node) {
        is AdjustNode -> "adjust"
        is ChannelSwapNode -> "chanswap"
        is CropNode -> "crop"
        is CurvesNode -> "curves"
        is FadeNode -> "fade"
        is GrainNode -> "grain"
        is HalationNode -> "halation"
        is HslNode -> "hsl"
        is InputNode -> "input"
        is LensNode -> "lens"
        is LocalNode -> "local"
        is LookNode -> "look"
        is LutNode -> "lut"
        is SharpenNode -> "sharpen"
        is VignetteNode -> "vignette"
    }.let { "${it}_${System.nanoTime()}" }

    private fun getSourceFileName(uri: Uri, contentResolver: ContentResolver): String {
        // Used when the query finds no display name or the URI has no path.
        var name = "Image_${System.currentTimeMillis()}"
        // Content URIs get the provider's display name; other schemes use the last segment of the
        // path.
        if (uri.scheme == "content") {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) {
                        name = cursor.getString(nameIndex)
                    }
                }
            }
        } else {
            uri.path?.let { name = File(it).name }
        }
        return name
    }

    private fun outputFileName(sourceName: String): String {
        val dot = sourceName.lastIndexOf('.')
        // A leading dot is not treated as an extension: ".hidden" becomes ".hidden_jalvenex.jpg",
        // "IMG_1.DNG" becomes "IMG_1_jalvenex.jpg".
        val base = if (dot > 0) sourceName.substring(0, dot) else sourceName
        // Always ends in .jpg; saveToGallery swaps in .png for PNG exports.
        return "${base}_jalvenex.jpg"
    }

    private fun saveToGallery(
        bitmap: Bitmap,
        filename: String,
        quality: Int,
        contentResolver: ContentResolver,
        format: String = "jpeg",
        sourceUri: Uri? = null,
    ): Uri? {
        val isPng = format == "png"
        // Example: "photo.jpg" becomes "photo.png"; a name not ending in .jpg just gets .png
        // appended.
        val name = if (isPng) filename.removeSuffix(".jpg") + ".png" else filename
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, if (isPng) "image/png" else "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "anoma")
            // The entry stays pending, hidden from other apps, until the file is complete and this
            // flag is cleared.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        // A failed insert returns null before anything is written.
        if (uri == null) return null

        var compressed = false
        try {
            // A null stream leaves compressed false, which takes the failure path.
            contentResolver.openOutputStream(uri)?.use { out ->
                compressed = if (isPng) {
                    // PNG is lossless; the quality value is ignored for PNG.
                    bitmap.compress(Bitmap.CompressFormat.PNG, quality, out)
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                }
            }
            if (compressed) {
                // Copy the source EXIF onto JPEG exports.
                if (!isPng && sourceUri != null) {
                    runCatching { copyExif(sourceUri, uri, contentResolver) }
                        .onFailure { Log.w("JALVENEX_VM", "Could not copy EXIF", it) }
                }
                // Only IS_PENDING is sent in the update, so the other columns stay as inserted.
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                contentResolver.update(uri, values, null, null)
                return uri
            } else {
                // Compression failed, clean up the error entry in MediaStore
                throw IllegalStateException("Could not encode ${format.uppercase()}")
            }
        } catch (e: Exception) {
            Log.e("JALVENEX_VM", "Error writing bitmap to stream", e)
            // Deletes the pending entry so a failed export leaves no empty item behind.
            contentResolver.delete(uri, null, null)
            return null
        }
    }

    /** Best-effort EXIF copy. Failure is non-fatal — the pixels are already saved. */
    private fun copyExif(sourceUri: Uri, destUri: Uri, contentResolver: ContentResolver) {
        val tags = listOf(
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_LENS_MODEL,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
        )
        val values = contentResolver.openInputStream(sourceUri)?.use { input ->
            val exif = ExifInterface(input)
            tags.mapNotNull { tag -> exif.getAttribute(tag)?.let { tag to it } }
        } ?: emptyList()
        // Opened "rw" because saving attributes rewrites the file in place.
        contentResolver.openFileDescriptor(destUri, "rw")?.use { pfd ->
            val exif = ExifInterface(pfd.fileDescriptor)
            values.forEach { (tag, value) -> exif.setAttribute(tag, value) }
            exif.setAttribute(ExifInterface.TAG_SOFTWARE, "anoma")
            exif.saveAttributes()
        }
    }
}
