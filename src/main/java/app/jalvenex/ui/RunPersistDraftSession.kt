package app.jalvenex.ui

// Writes the current draft session right away.

fun MainViewModel.runPersistDraftSession() {
    persistDraftSessionNow()
}
