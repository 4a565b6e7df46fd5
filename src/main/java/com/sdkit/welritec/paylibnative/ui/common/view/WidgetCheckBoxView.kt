package com.sdkit.welritec.paylibnative.ui.common.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox

/** The check box of a payment way's widget row (its selection is the row's). */
class WidgetCheckBoxView(context: Context, attrs: AttributeSet? = null) : AppCompatCheckBox(context, attrs)
