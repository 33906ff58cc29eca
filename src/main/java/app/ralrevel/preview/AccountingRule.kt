/*
 * Plain data: a version number, a zone name, an hour and an optional effective value.
 */
package app.ralrevel.preview

data class AccountingRule(val version: Int, val zone: String, val hour: Int, val effective: Long?)
