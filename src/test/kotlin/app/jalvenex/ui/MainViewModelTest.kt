/*
 * Exercises MainViewModel on its own, without an activity: undo and redo, copying edits between
 * photos, recipes, and restoring a saved draft session. The view model comes from a private
 * ViewModelStore through AndroidViewModelFactory, so store.clear() ends it the way the system
 * would. import adds a grey PNG and waits until the photo list has grown by one. curves() reads
 * the single CurvesNode of the active photo.
 */
package app.jalvenex.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.jalvenex.engine.model.CurvesNode
import app.jalvenex.engine.model.InputNode
import app.jalvenex.freshStart
import app.jalvenex.settle
import app.jalvenex.writeImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = ViewModelStore()
    private val vm = freshStart().let { ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[MainViewModel::class.java] }
    /**
     * A size-2 identity cube in .cube order, with red varying fastest.
     */
    private val cube = "LUT_3D_SIZE 2\n0 0 0\n1 0 0\n0 1 0\n1 1 0\n0 0 1\n1 0 1\n0 1 1\n1 1 1"

    private fun import(name: String): String {
        val before = vm.photos.value.size
        vm.addPhoto(Uri.fromFile(writeImage(name, Bitmap.CompressFormat.PNG, Color.GRAY)), app.contentResolver)
        settle { vm.photos.value.size == before + 1 }
        return vm.photos.value.last().id
    }

    private fun curves() = vm.photos.value[vm.activeIndex.value].pipeline.filterIsInstance<CurvesNode>().single()

    @Test
    fun undoAndRedoRestoreThePipeline() {
        import("a.png")
        vm.updateNode(curves().id, curves().copy(exposure = 1f))
        settle()
        vm.undo(); settle()
        assertEquals(0f, curves().exposure)
        assertTrue(vm.canRedo.value)
        vm.redo(); settle()
        assertEquals(1f, curves().exposure)
        // A photo just imported has no history of its own.
        import("b.png")
        assertFalse(vm.canUndo.value)
        // A LUT node brought back by undo keeps its cube.
        val lut = vm.addLutNode("id", cube)!!
        Thread.sleep(900) // edits this far apart are separate undo steps
        vm.removeNode(lut)
        vm.undo(); settle()
        // Undo puts the removed LUT node back at the end of the last photo's pipeline, and its
        // cube stays in lutContents under the node id.
        assertEquals(lut, vm.photos.value.last().pipeline.last().id)
        assertEquals(cube, vm.lutContents[lut])
    }

    @Test
    fun pasteReplacesTheGradeButKeepsTheTargetsInput() {
        val first = import("a.png")
        vm.updateNode(curves().id, curves().copy(exposure = 0.5f))
        settle()
        vm.copyEditsFromActive()
        val second = import("b.png")
        // The target gets an InputNode first. The paste must keep it, bring over exposure 0.5, and
        // give every pasted node an id that the source photo does not use.
        vm.addNode("input"); settle()
        val input = vm.photos.value.last().pipeline.first()
        vm.pasteEditsTo(listOf(second)); settle()
        val pasted = vm.photos.value.single { it.id == second }.pipeline
        assertEquals(input, pasted.first())
        assertEquals(0.5f, pasted.filterIsInstance<CurvesNode>().single().exposure)
        assertTrue(pasted.none { node -> vm.photos.value.single { it.id == first }.pipeline.any { it.id == node.id } })
    }

    @Test
    fun recipesSaveExportImportAndSetTheImportDefault() {
        import("a.png")
        vm.updateNode(curves().id, curves().copy(exposure = 0.7f)); settle()
        vm.saveCurrentRecipe("Warm")
        val recipe = vm.recipes.value.single()
        assertEquals(recipe.id, vm.activeImportRecipeId.value)
        // Importing the recipe's own JSON adds a copy named Warm (2) rather than a second Warm,
        // and text that is not JSON gives null.
        assertEquals("Warm (2)", vm.importRecipeFromJson(vm.recipeToJson(recipe)))
        assertNull(vm.importRecipeFromJson("not json"))
        import("b.png")
        // The saved recipe became the import default, so the new photo starts with exposure 0.7.
        assertEquals(0.7f, curves().exposure)
        vm.setImportRecipe(null)
        vm.deleteRecipe(recipe.id)
        assertEquals(listOf("Warm (2)"), vm.recipes.value.map { it.name })
    }

    @Test
    fun draftSessionIsRestoredByTheNextStart() {
        import("a.png")
        vm.addLutNode("id", cube)
        settle()
        vm.runPersistDraftSession()
        // An edit whose delayed write is still pending when the view model is cleared.
        vm.updateNode(curves().id, curves().copy(exposure = 0.3f))
        // Clearing the store ends the view model while the exposure 0.3 edit is not yet written,
        // and the restored pipelines must still include that edit.
        store.clear()
        val restored = MainViewModel(app)
        settle { restored.photos.value.isNotEmpty() && restored.photos.value[0].preview != null }
        assertEquals(vm.photos.value.map { it.pipeline }, restored.photos.value.map { it.pipeline })
        assertEquals(0, restored.activeIndex.value)
        assertFalse(restored.lutContents.isEmpty())
        assertTrue(restored.photos.value[0].pipeline.none { it is InputNode })
    }
}
