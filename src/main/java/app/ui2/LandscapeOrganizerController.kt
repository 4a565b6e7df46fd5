package app.ui2

/** Opens the landscape organizer for the main fragment's window (landscape cards go through it). */
class LandscapeOrganizerController(val fragment: MainFragment)
