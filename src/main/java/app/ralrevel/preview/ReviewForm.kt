/*
 * Pairs the editor state that an edit expects with the new JSON body to submit.
 */
package app.ralrevel.preview

import org.json.JSONObject

data class ReviewForm(val expected: ReviewEditor, val body: JSONObject)
