package street

/** A street's stretch along x: creatures walk in and out past its edges. */
class Street {
    var leftX = 0f
    var rightX = 0f
}
