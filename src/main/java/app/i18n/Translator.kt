package app.i18n

/** The program's texts (i18n.Translator), under the name the support report imports. */
typealias Translator = i18n.Translator
