package com.belvalor.desktop.app.sharing

import com.belvalor.desktop.app.MainViewModel
import com.belvalor.pickle.data.network.PostDto
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.CoroutineScope

class SharingController(private val main: MainViewModel, scope: CoroutineScope) {
    /** Copies the post's link and reports the share; with no clipboard the toast shows the link. */
    fun share(post: PostDto) {
        val link = "${main.container.network().baseUrl}posts/${post.id}"
        val copied = runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(link), null) }.isSuccess
        main.reportShare(post.id)
        main.showToast(if (copied) main.container.localize("Ссылка скопирована", "Link copied", "Link kopiert") else link)
    }
}
