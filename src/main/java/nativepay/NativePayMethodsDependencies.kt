package nativepay

/** The native pay methods module the payment library's component is created with (app.component.NativePayMethodsStandardModule). */
interface NativePayMethodsDependencies
