/*
 * Translates a Russian label when English is selected.
 */
@file:JvmName("UiTextsKt")

package app.ralrevel.preview

/**
 * Unknown keys return the Russian text unchanged.
 */
fun ru(text: String): String =
    if (UiLanguage.english) UiTexts.en[text] ?: text else text
