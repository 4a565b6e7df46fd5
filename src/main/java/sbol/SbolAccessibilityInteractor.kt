package sbol

/** Whether SberPay can be paid with on this device. */
class SbolAccessibilityInteractor
