package xyz.dalrinix.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registro local dos mods instalados (`packageName -> slug/nome`), guardado em
 * SharedPreferences como um array JSON.
 *
 * Além da lista confirmada de instalados, mantemos uma lista de *pendentes*:
 * mods registrados cuja instalação ainda não foi confirmada. Ao confirmar
 * ([confirmarInstalado]), o pendente é movido para a lista de instalados.
 */
class InstalledModsStore(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun listar(): List<InstalledMod> = ler(KEY_INSTALADOS)

    fun pendentes(): List<InstalledMod> = ler(KEY_PENDENTES)

    fun contem(packageName: String): Boolean = listar().any { it.packageName == packageName }

    fun slugDe(packageName: String): String? = listar().firstOrNull { it.packageName == packageName }?.slug

    /** Registra um mod como pendente, substituindo um pendente anterior do mesmo pacote. */
    fun registrarPendente(packageName: String, slug: String, name: String) {
        // Keeps at most one pending entry per package. A new registration replaces the old one and
        // moves it to the end.
        val atuais = pendentes().filterNot { it.packageName == packageName }
        gravar(KEY_PENDENTES, atuais + InstalledMod(packageName, slug, name, System.currentTimeMillis()))
    }

    /**
     * Move o pendente do pacote para a lista de instalados. Devolve o
     * registro confirmado (ou null se não havia pendente correspondente).
     */
    fun confirmarInstalado(packageName: String): InstalledMod? {
        // If no pending entry exists for the package, both lists stay untouched.
        val pendente = pendentes().firstOrNull { it.packageName == packageName } ?: return null
        gravar(KEY_PENDENTES, pendentes().filterNot { it.packageName == packageName })
        // The timestamp becomes the confirmation time, so the registration time is dropped.
        val confirmado = pendente.copy(installedAt = System.currentTimeMillis())
        // Any earlier installed entry for the package is replaced, so each package appears at most
        // once.
        gravar(KEY_INSTALADOS, listar().filterNot { it.packageName == packageName } + confirmado)
        return confirmado
    }

    fun remover(packageName: String) {
        gravar(KEY_INSTALADOS, listar().filterNot { it.packageName == packageName })
    }

    private fun ler(chave: String): List<InstalledMod> {
        val bruto = preferences.getString(chave, null) ?: return emptyList()
        // A malformed stored value makes the whole list read as empty. The next write for that key
        // then overwrites it.
        return runCatching {
            val array = JSONArray(bruto)
            (0 until array.length()).mapNotNull { i ->
                val obj = array.optJSONObject(i) ?: return@mapNotNull null
                val packageName = obj.optString("packageName")
                // Entries without a package name are skipped, because every lookup matches on it.
                if (packageName.isBlank()) {
                    return@mapNotNull null
                }
                InstalledMod(
                    packageName = packageName,
                    slug = obj.optString("slug"),
                    name = obj.optString("name").ifBlank { packageName },
                    installedAt = obj.optLong("installedAt"),
                )
            }
        }.getOrDefault(emptyList())
    }

    private fun gravar(chave: String, mods: List<InstalledMod>) {
        val array = JSONArray()
        mods.forEach { mod ->
            array.put(
                JSONObject()
                    .put("packageName", mod.packageName)
                    .put("slug", mod.slug)
                    .put("name", mod.name)
                    .put("installedAt", mod.installedAt),
            )
        }
        // apply() writes to disk asynchronously, but the next read in this process already sees
        // the new value.
        preferences.edit().putString(chave, array.toString()).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "legit_installed_mods"
        const val KEY_INSTALADOS = "instalados"
        const val KEY_PENDENTES = "pendentes"
    }
}
