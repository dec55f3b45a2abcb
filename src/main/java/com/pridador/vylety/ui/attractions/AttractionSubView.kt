package com.pridador.vylety.ui.attractions

/**
 * The part of the attractions screen that is shown: overview, list or catalog.
 */
internal enum class AttractionSubView { OVERVIEW, LIST, CATALOG }
