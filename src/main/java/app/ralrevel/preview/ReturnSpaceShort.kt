package app.ralrevel.preview

// Not enough free space; [shortfall] is the missing amount.
class ReturnSpaceShort(val shortfall: Long) : Exception("return_space")
