package system

/** The program's log, as the wallpaper settings name it. */
typealias AppLog = logging.Log
