/*
 * Forwards the chosen pay-away text to the view model; the Int argument is ignored.
 */
package com.evsatro.runfast.ui.dialog

internal class ShowPayAwayAction(
    private val owner: SendOrderDialog
) : (String, Int) -> Unit {
    override fun invoke(text: String, i: Int) {
        owner.viewModel.setShowPayAwayString(text)
    }
}
