package app.ralrevel.preview

/** One JSON event. */
enum class JTok { NONE, START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, NAME, STRING, NUMBER, TRUE, FALSE, NULL, END }
