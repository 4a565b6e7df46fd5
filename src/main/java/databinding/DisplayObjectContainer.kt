package databinding

/** A widget row's views, as the T-Bank widget names them. */
typealias DisplayObjectContainer = app.databinding.CheckboxBinding
