/*
 * Five plain phase values, from idle and downloading through paused, ready or error.
 */
package site.fendetro.data

enum class UpdatePhase {
    IDLE, DOWNLOADING, PAUSED, READY, ERROR
}
