/*
 * Groups two int arrays, one for brackets and one for parentheses, stored as passed in.
 */
package app.ralrevel.preview

internal class BracketPairs(val closeBracket: IntArray, val closeParen: IntArray)
