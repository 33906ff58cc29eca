/*
 * A key function that returns null for every item.
 */
package app.ralrevel.preview

private object MedicalItemDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
