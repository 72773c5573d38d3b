package com.ralveto.qstiles

/** Which edges of a card outline are drawn. */
enum class CardOutlineEdges { FULL, TOP, BOTTOM, TOP_BOTTOM, SIDES }
