package xyz.dalrinix.app.data

/** Um mod rastreado por [InstalledModsStore]; installedAt é o registro ou a confirmação, em ms. */
data class InstalledMod(
    val packageName: String,
    val slug: String,
    val name: String,
    val installedAt: Long,
)
