/*
 * Decides enrollment: true only for an explicit connect with no saved mode or the mode "none".
 */
package app.ralrevel.preview

object EnrollRules {
    /**
     * For example, (true, "auto") gives false and (false, null) gives false.
     */
    fun enroll(explicitConnect: Boolean, savedMode: String?): Boolean =
        explicitConnect && (savedMode == null || savedMode == "none")
}
