package weather

/** The user's choices about alerts, by alert id: an alert with a hidden filter does not count. */
class AlertFilters {
    val byId = HashMap<String, AlertFilter>()
}

class AlertFilter(val id: String) {
    var isHidden = false
}
