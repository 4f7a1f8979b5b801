package com.belvalor.desktop.app

import kotlinx.coroutines.CoroutineScope

/** Nothing in the client uploads yet: the view model only constructs this. */
class UploadController(main: MainViewModel, scope: CoroutineScope)
