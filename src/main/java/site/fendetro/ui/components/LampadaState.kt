package site.fendetro.ui.components

/** Tri-state lampada: Dark → Kindling → Lit. */
enum class LampadaState { Dark, Kindling, Lit }
