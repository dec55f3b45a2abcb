package com.pridador.vylety.ui.attractions

/**
 * Private, so only code in this file can use these values.
 */
internal enum class AttractionSubView { OVERVIEW, LIST, CATALOG }
