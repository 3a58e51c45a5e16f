package us.zalnonix.promoters.ui

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

/** Remember the chosen spot and use its label as the title unless the sign is entered manually. */
private class SpotSpinnerListener(
    private val spotId: Ref.IntRef,
    private val altIds: IntArray,
    private val stopTitle: Ref.ObjectRef<CharSequence>,
    private val altLabels: Array<String>,
    private val sheet: PlaceSignSheet,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // pos indexes altIds and altLabels in step, so both arrays must follow the spinner's item
        // order.
        spotId.element = altIds[pos]
        stopTitle.element = altLabels[pos]
        // A manually entered sign keeps its typed title.
        if (!sheet.b.manualSign.isChecked) sheet.b.title.setText(stopTitle.element)
    }
    override fun onNothingSelected(p: AdapterView<*>?) {}
}
