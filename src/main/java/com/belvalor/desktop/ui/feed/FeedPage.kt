/*
 * Renders the post pages: the paged home feed, a hashtag's posts, the hashtag list, a single-post
 * side panel and a side column of hashtags, online friends and live streams. Feed-like pages share
 * Posts and PostCard. Every fetch goes through load, which routes failures to main.showError with
 * a localized message. Clicking a card selects it through main.setSelectedItem, and the selected
 * card is highlighted.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.belvalor.desktop.app.Destination
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.theme.*
import com.belvalor.pickle.data.network.*
import com.belvalor.pickle.domain.model.Hashtag

/** The end, once in view, loads the next page. */
@Composable
fun FeedPage(main: MainViewModel) = Posts(main, main.feed.posts) {
    // The trailing item is composed only when scrolled near, and its effect, keyed on the post
    // count, reruns after each page lands. So while the end stays in view, pages keep loading
    // (e.g. 20 posts, then 30) until hasMore turns false and the item goes.
    if (main.feed.hasMore) item { LaunchedEffect(main.feed.posts.size) { main.loadMoreItems(10) } }
}

@Composable
fun HashtagsPage(main: MainViewModel) = LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(56.dp, 12.dp)) {
    items(main.hashtags) { TagLine(it, main) }
}

@Composable
fun HashtagPage(tag: String, main: MainViewModel) {
    var posts by remember(tag) { mutableStateOf(emptyList<PostDto>()) }
    // A single request whose result replaces posts; this page loads no further pages.
    LaunchedEffect(tag) { load(main) { posts = requireData(main.container.network().api().feed(0, 50, tag = tag)).items } }
    Posts(main, posts) {}
}

@Composable
fun FeedDetailPanel(postId: Long, main: MainViewModel) = SideColumn(380) {
    var post by remember(postId) { mutableStateOf<PostDto?>(null) }
    // Until the post arrives only the close button shows; a failed load leaves it that way.
    LaunchedEffect(postId) { load(main) { post = requireData(main.container.network().api().post(postId)) } }
    AppIconButton(AppIcons.close, main.container.localize("Закрыть", "Close", "Schließen"), { main.clearSelectedItem() })
    post?.let { PostCard(it, main) }
}

@Composable
fun FeedSideColumn(main: MainViewModel) = SideColumn(300) {
    val l = main.container
    SectionTitle(l.localize("Хештеги", "Hashtags", "Hashtags"))
    main.hashtags.forEach { TagLine(it, main) }
    SectionTitle(l.localize("Друзья в сети", "Friends online", "Freunde online"))
    main.onlineFriends.forEach { f ->
        val status = main.friendStatuses.find { it.profile.userId == f.userId }?.text
        // A friend with a matching status gets it on a second, indented line; without one, only
        // the name shows.
        AppText(f.displayName + (status?.let { "\n  $it" } ?: ""), modifier = Modifier.clickable { main.openProfile(f.userId) })
    }
    SectionTitle(l.localize("Сейчас в эфире", "Live now", "Jetzt live"))
    main.liveStreams.forEach { s ->
        AppText("${s.title}\n${s.ownerName} · ${s.viewerCount}", modifier = Modifier.clickable { main.pendingStream = s })
    }
}

@Composable
private fun SideColumn(width: Int, content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.width(width.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp), content = content,
)

/** Followed hashtags in the accent colour. */
@Composable
private fun TagLine(tag: Hashtag, main: MainViewModel) = AppText("#${tag.tag}  ${tag.uses}", AppTheme.title,
    Modifier.padding(vertical = 4.dp).clickable { main.navigateTo(Destination.Hashtag(tag.tag)) }, if (tag.followed) AppColors.accent else AppColors.textPrimary)

private suspend fun load(main: MainViewModel, block: suspend () -> Unit) =
    runCatching { block() }.onFailure { main.showError(userFacingMessage(it, main.container.language())) }

@Composable
private fun Posts(main: MainViewModel, posts: List<PostDto>, end: LazyListScope.() -> Unit) =
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(56.dp, 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Keying by id keeps each card's item state with its post as pages append; Compose
        // requires these ids to be unique in the list.
        items(posts, key = { it.id }) { PostCard(it, main) }
        end()
    }

@Composable
private fun PostCard(post: PostDto, main: MainViewModel) = Column(
    Modifier.widthIn(max = 640.dp).fillMaxWidth().background(if (main.selectedItemId == post.id) ColorTokens.selected else AppColors.surfaceRaised, LargeShape)
        .clickable { main.setSelectedItem(post.id) }.padding(14.dp),
    Arrangement.spacedBy(8.dp),
) {
    AppText(post.authorName, AppTheme.title)
    AppText(post.text)
    // Clicking the image sets main.fullImageUrl; posts without imageUrl show no image.
    post.imageUrl?.let { url ->
        AsyncImage(url, null, Modifier.height(240.dp).background(AppColors.surfaceOverlay).clickable { main.fullImageUrl = url })
    }
    Row {
        AppText("♥ ${post.likes}  ", color = AppColors.textSecondary)
        AppTextButton(main.container.localize("Поделиться", "Share", "Teilen"), { main.sharing.share(post) })
    }
}
