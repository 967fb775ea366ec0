/*
 * Puts server-driven update and notice prompts around the app's content. UpdateGate fetches the
 * latest version once and the current notice through ApiClient, then lays out at most one compact
 * bar above the content and at most one overlay on top of it. A mandatory version always covers
 * everything with MandatoryUpdateScreen. Otherwise the bar's open action sets the shared
 * dialogOpen flag, which shows UpdateDialog when a version exists or NoticeDialog when only a
 * notice exists. Dismissing or closing a notice stores its id in SettingsStore, which triggers a
 * refetch that then filters that notice out.
 */
package site.fendetro.ui.components

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import site.fendetro.data.ApiClient
import site.fendetro.data.ApkUpdater
import site.fendetro.data.AppSharing
import site.fendetro.data.SettingsStore
import site.fendetro.data.model.AppNotice
import site.fendetro.data.model.AppVersion
import site.fendetro.ui.theme.OrthType
import site.fendetro.ui.theme.Tokens

/**
 * Показывает обновления и сообщения поверх содержимого.
 *
 * Обязательное обновление закрывает весь интерфейс. Необязательное обновление и
 * сообщение показываются компактной панелью над содержимым; из неё открывается
 * модальное окно.
 */
@Composable
fun UpdateGate(content: @Composable () -> Unit) {
	val context = LocalContext.current
	// One flag serves both dialogs; which dialog it opens depends on whether a version is present,
	// and the update dialog takes priority.
	val dialogOpen = remember { mutableStateOf(false) }
	// Holds the versionCode hidden from the bar. It lives only in remembered state, so it resets
	// when UpdateGate leaves composition, unlike seen notices, which persist.
	val dismissedVersion = remember { mutableStateOf<Int?>(null) }
	// This has no keys, so it fetches once per entry into composition. Any failure leaves the
	// value null, so nothing is shown. For example, versionCode 29 becomes null and 30 is kept.
	val version = produceState<AppVersion?>(null) {
		// Only versions newer than this build are offered.
		value = runCatching { ApiClient.fetchVersion() }.getOrNull()?.takeIf { it.versionCode > 29 }
	}.value
	// Keyed on version, so it runs again when the fetch result arrives. Any exception from resume
	// is swallowed.
	LaunchedEffect(version) {
		version?.let { runCatching { ApkUpdater.resume(context, it) } }
	}
	val settings = remember { SettingsStore(context) }
	val scope = rememberCoroutineScope()
	// Starts at 0 until the store emits. Notices need an id above 0, so this initial value never
	// hides a real notice.
	val seenNotice by settings.seenNotice.collectAsState(initial = 0)
	// Keyed on seenNotice, so each stored dismissal refetches the notice. For example, notice 5
	// shows while seenNotice is 0; after setSeenNotice(5) the refetch returns id 5, the filter
	// drops it, and notice becomes null.
	val notice = produceState<AppNotice?>(null, seenNotice) {
		value = runCatching { ApiClient.fetchNotice() }.getOrNull()
			?.takeIf { it.id > 0 && it.id != seenNotice }
	}.value

	// Back closes the modal while it is open; otherwise the system handles it.
	BackHandler(enabled = dialogOpen.value) { dialogOpen.value = false }

	Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
		Column(Modifier.fillMaxSize()) {
			// Hidden while a dialog is open or after this exact version was dismissed. For
			// example, if 31 was dismissed and the server returns 31, no bar appears.
			val optionalVersion = version?.takeIf {
				!it.mandatory && !dialogOpen.value && dismissedVersion.value != it.versionCode
			}
			if (optionalVersion != null) {
				CompactNotice("Доступно обновление ${optionalVersion.versionName}",
					onOpen = { dialogOpen.value = true },
					onDismiss = { dismissedVersion.value = optionalVersion.versionCode })
			} else if (version == null && notice != null && !dialogOpen.value) {
				// The notice bar needs version to be null, so any fetched version suppresses it,
				// even a dismissed or mandatory one. A blank title falls back to a fixed label.
				CompactNotice((notice.title.ifBlank { "Сообщение Orthodox VPN" }),
					onOpen = { dialogOpen.value = true },
					onDismiss = { scope.launch { settings.setSeenNotice(notice.id) } })
			}
			// weight(1f) gives the content all the height left below the optional bar.
			Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { content() }
		}
		// Overlays come after the Column in the Box, so they draw on top of content. The mandatory
		// check comes first and ignores dialogOpen, and it passes no close callback.
		if (version?.mandatory == true) {
			MandatoryUpdateScreen(version) { ApkUpdater.update(context, version) }
		} else if (version != null && dialogOpen.value) {
			// Because the notice bar only appears when version is null, an open dialog with a
			// version present always means the update bar opened it.
			UpdateDialog(version = version,
				onUpdate = { ApkUpdater.update(context, version) },
				onClose = { dialogOpen.value = false })
		} else if (notice != null && dialogOpen.value) {
			// ACTION_VIEW failures, such as a URL no app can handle, are swallowed. The dialog
			// still closes, and the id is stored either way.
			NoticeDialog(notice = notice,
				onOpen = {
					if (notice.url.isNotBlank()) runCatching {
						context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(notice.url)))
					}
					dialogOpen.value = false
					scope.launch { settings.setSeenNotice(notice.id) }
				},
				onClose = {
					dialogOpen.value = false
					scope.launch { settings.setSeenNotice(notice.id) }
				})
		}
	}
}

@Composable
private fun CompactNotice(text: String, onOpen: () -> Unit, onDismiss: () -> Unit) {
	// statusBarsPadding keeps the bar's text below the status bar, since the bar sits at the very
	// top.
	Row(
		Modifier.fillMaxWidth()
			.background(Tokens.surface)
			.statusBarsPadding()
			.padding(horizontal = 16.dp, vertical = 4.dp),
		verticalAlignment = Alignment.CenterVertically,
	) {
		Text(text, Modifier.weight(1f), color = Tokens.textPrimary, style = OrthType.caption)
		// A 48dp minimum height keeps the compact caption buttons at a usable touch size.
		TextButton(onClick = onOpen, modifier = Modifier.heightIn(min = 48.dp)) {
			Text("Подробнее", color = Tokens.accentText, style = OrthType.caption)
		}
		TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 48.dp)) {
			Text("Скрыть", color = Tokens.textDim, style = OrthType.caption)
		}
	}
}

@Composable
private fun UpdateDialog(
	version: AppVersion,
	onUpdate: () -> Unit,
	onClose: () -> Unit,
) {
	val context = LocalContext.current
	// ApkUpdater.status supplies the button label, progress message and busy flag. It is collected
	// with lifecycle awareness, so updates stop while the screen is not started.
	val state by ApkUpdater.status.collectAsStateWithLifecycle()
	// Tapping the dimmed backdrop closes the dialog. The null indication with its own interaction
	// source means the tap shows no ripple.
	Box(
		Modifier.fillMaxSize()
			.background(Tokens.canvas.copy(alpha = 0.82f))
			.clickable(
				interactionSource = remember { MutableInteractionSource() },
				indication = null,
				onClick = onClose),
		contentAlignment = Alignment.Center,
	) {
		Box(Modifier.padding(horizontal = 24.dp)) {
			GlassPanel {
				// The whole panel is capped at 560dp and scrolls, while the notes are capped at
				// 220dp and have their own scroll, so long notes cannot push the buttons away.
				Column(
					Modifier.fillMaxWidth()
						.heightIn(max = 560.dp)
						.verticalScroll(rememberScrollState())
						.padding(24.dp),
					horizontalAlignment = Alignment.CenterHorizontally,
				) {
					Lampada(LampadaState.Kindling, diameter = 72.dp)
					Spacer(Modifier.height(Tokens.space16))
					Text("Доступна версия ${version.versionName}",
						style = OrthType.body.copy(fontSize = 17.sp),
						color = Tokens.accentText,
						textAlign = TextAlign.Center)
					if (version.notes.isNotBlank()) {
						Spacer(Modifier.height(10.dp))
						Text(version.notes,
							Modifier.heightIn(max = 220.dp).verticalScroll(rememberScrollState()),
							color = Tokens.textDim,
							textAlign = TextAlign.Center,
							style = OrthType.caption)
					}
					Spacer(Modifier.height(Tokens.space20))
					if (state.message.isNotBlank()) {
						Text(state.message, color = Tokens.textDim,
							textAlign = TextAlign.Center, style = OrthType.caption)
						Spacer(Modifier.height(12.dp))
					}
					// Disabled while busy, so a second tap cannot start another update while one
					// is in progress.
					GhostButton(label = state.action,
						onClick = onUpdate,
						accent = true,
						enabled = !state.busy)
					Spacer(Modifier.height(10.dp))
					GhostButton(
						label = "Помощь с обновлением",
						onClick = { runCatching { AppSharing.support(context) } })
					Spacer(Modifier.height(10.dp))
					Text("Позже",
						Modifier.padding(8.dp).clickable(onClick = onClose),
						style = OrthType.caption.copy(color = Tokens.textFaint))
				}
			}
		}
	}
}

@Composable
private fun NoticeDialog(
	notice: AppNotice,
	onOpen: () -> Unit,
	onClose: () -> Unit,
) {
	// Uses the same translucent backdrop as UpdateDialog, so tapping outside also counts as
	// closing and marks the notice as seen.
	Box(
		Modifier.fillMaxSize()
			.background(Tokens.canvas.copy(alpha = 0.82f))
			.clickable(
				interactionSource = remember { MutableInteractionSource() },
				indication = null,
				onClick = onClose),
		contentAlignment = Alignment.Center,
	) {
		Box(Modifier.padding(horizontal = 24.dp)) {
			GlassPanel {
				Column(
					Modifier.fillMaxWidth().padding(24.dp),
					horizontalAlignment = Alignment.CenterHorizontally,
				) {
					Lampada(LampadaState.Lit, diameter = 72.dp)
					Spacer(Modifier.height(Tokens.space16))
					Text(notice.title, color = Tokens.accentText, textAlign = TextAlign.Center,
						style = OrthType.body.copy(fontSize = 17.sp))
					if (notice.body.isNotBlank()) {
						Spacer(Modifier.height(10.dp))
						Text(notice.body,
							Modifier.heightIn(max = 220.dp).verticalScroll(rememberScrollState()),
							color = Tokens.textDim,
							textAlign = TextAlign.Center,
							style = OrthType.caption)
					}
					Spacer(Modifier.height(Tokens.space20))
					// The action button appears only when a URL exists, and the closing label
					// changes to match, giving a single dismiss text for notices without a link.
					if (notice.url.isNotBlank()) {
						GhostButton(label = notice.button.ifBlank { "Открыть" }, onClick = onOpen,
							accent = true)
						Spacer(Modifier.height(10.dp))
					}
					Text(if (notice.url.isNotBlank()) "Позже" else "Понятно",
						Modifier.padding(8.dp).clickable(onClick = onClose),
						style = OrthType.caption.copy(color = Tokens.textFaint))
				}
			}
		}
	}
}

@Composable
private fun MandatoryUpdateScreen(version: AppVersion, onUpdate: () -> Unit) {
	val context = LocalContext.current
	val state by ApkUpdater.status.collectAsStateWithLifecycle()
	// An opaque canvas background, unlike the 0.82-alpha scrims, fully hides the content
	// underneath. The screen has no click or close handling of its own.
	Box(Modifier.fillMaxSize().background(Tokens.canvas),
		contentAlignment = Alignment.Center) {
		Column(Modifier.verticalScroll(rememberScrollState()).padding(Tokens.screenPadding),
			verticalArrangement = Arrangement.Center,
			horizontalAlignment = Alignment.CenterHorizontally) {
			Lampada(LampadaState.Kindling, diameter = 120.dp)
			Spacer(Modifier.height(Tokens.space40))
			Text("Нужно обновление", color = Tokens.accentText,
				textAlign = TextAlign.Center, style = OrthType.display.copy(fontSize = 28.sp))
			Spacer(Modifier.height(Tokens.space16))
			// When the server sends blank notes, a fixed prompt to install the new version is
			// shown instead.
			Text(version.notes.ifBlank { "Установите новую версию, чтобы продолжить." },
				Modifier.heightIn(max = 260.dp).verticalScroll(rememberScrollState()),
				color = Tokens.textDim,
				textAlign = TextAlign.Center,
				style = OrthType.body)
			Spacer(Modifier.height(Tokens.space40))
			if (state.message.isNotBlank()) {
				Text(state.message, color = Tokens.textDim, style = OrthType.caption)
			}
			// Driven by the same status flow as UpdateDialog: the label comes from state.action,
			// and the button is disabled while busy.
			GhostButton(state.action, onUpdate, accent = true, enabled = !state.busy)
			Spacer(Modifier.height(10.dp))
			GhostButton(
				"Помощь с обновлением",
				onClick = { runCatching { AppSharing.support(context) } },
			)
		}
	}
}
