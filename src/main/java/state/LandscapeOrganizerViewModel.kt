package state

/** The organizer's view model, as the phone's organizer screen names it. */
typealias LandscapeOrganizerViewModel = yo.landcape.ui.mp.organizer.viewmodel.OrganizerViewModel
