/*
 * Holds one snapshot of an update download (phase, byte counts, message) and derives a progress
 * percentage and an action-button label from it; the downloading label embeds that percentage
 * whenever the total size is positive.
 */
package site.fendetro.data

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Состояние загрузки обновления. */
data class UpdateStatus(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val downloaded: Long = 0L,
    val total: Long = -1L,
    val message: String = "",
) {
    /** Процент 0..100, либо null если размер неизвестен. */
    val percent: Int?
        get() = if (total > 0) ((downloaded.coerceAtLeast(0).toDouble() / total) * 100)
            .toInt().coerceIn(0, 100) else null

    /**
     * True only while downloading; a paused download does not count as busy.
     */
    val busy: Boolean get() = phase == UpdatePhase.DOWNLOADING

    /** Подпись кнопки действия. */
    val action: String
        get() = when (phase) {
            UpdatePhase.READY -> "Установить обновление"
            // For example, 512 of 2048 bytes gives "Загружается · 25%", while the default total of
            // -1 makes percent null, so the label ends with an ellipsis.
            UpdatePhase.DOWNLOADING -> "Загружается" + (percent?.let { " · $it%" } ?: "…")
            UpdatePhase.PAUSED -> "Проверить загрузку"
            UpdatePhase.ERROR -> "Повторить загрузку"
            UpdatePhase.IDLE -> "Скачать обновление"
        }
}
