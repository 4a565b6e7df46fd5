package nativepaysource

/** The host's source of native pay methods for the payment library's component (nothing in the tree implements it). */
interface NativePayMethodsSource
