package alarm

/** The alarm clock of the program (alarm list, ringing panel); created by the host once the model is loaded. */
class AlarmController
