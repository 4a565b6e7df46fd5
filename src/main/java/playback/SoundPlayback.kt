package playback

/** The scheduler a sound context plays its timed sounds by, under the name the brook's controller uses. */
typealias SoundPlayback = timer.Scheduler
