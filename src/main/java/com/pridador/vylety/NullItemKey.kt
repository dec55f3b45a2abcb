package com.pridador.vylety

/** Klíčová funkce položky, která vždy vrací null. */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Every item maps to the same null key, whatever the input.
     */
    override fun invoke(item: Any?): Any? = null
}
