package app.ralrevel.preview

import kotlinx.coroutines.CoroutineExceptionHandler

/** Ignores [ReplacementHold] in coroutines and rethrows every other exception. */
internal val replaceHoldHandler = CoroutineExceptionHandler { _, throwable ->
    if (throwable !is ReplacementHold) throw throwable
}
