/*
 * Wraps the view model's profile load as a no-argument callable action.
 */
package com.pridador.vylety

import com.pridador.vylety.ui.MainViewModel

internal class LoadProfileAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.loadProfile()
    }
}
