package app.welritec

/** What the payment library reports along with an error (app.billing.WelritecDomainException). */
class WelritecMeta
