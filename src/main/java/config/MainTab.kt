package config

/** The main screen's tabs. */
object MainTab {
    fun fqTab() = 0

    fun wifiTab() = 1

    fun mineTab() = 2
}
