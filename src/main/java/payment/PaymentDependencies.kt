package payment

/** The payment module the payment library's component is created with (app.component.PaymentStandardDependencies). */
interface PaymentDependencies
