package app.ralrevel.preview

private class BracketPairs(val closeBracket: IntArray, val closeParen: IntArray)
