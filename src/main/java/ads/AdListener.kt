package ads

/** Hears one ad unit: the outcome of its load and the close of its shown ad. */
abstract class AdListener {
    abstract fun onLoadFailed(message: String?, code: Int?)

    abstract fun onLoaded()

    abstract fun onClosed()
}
