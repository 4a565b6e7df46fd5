package app.legal

/** Whether the save-card (loyalty) screen is to be shown. */
enum class ScreenVisibility { SHOW_SCREEN, NOT_SHOW_SCREEN }
