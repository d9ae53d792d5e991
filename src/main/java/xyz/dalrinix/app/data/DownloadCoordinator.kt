/*
 * Queues downloads with Android's DownloadManager and, when one finishes, turns the outcome into a
 * message for the user and hands mod APKs to the system installer. Each queued id is stored under
 * "download_<id>", with an empty value for a page download and a JSON slug/name object for a mod
 * APK. This lets onDownloadComplete tell the two apart and ignore ids it never queued. A finished
 * APK's package name is registered as pending in InstalledModsStore before instalarArquivo opens
 * the installer. When install permission is missing, the path is saved, and resumePendingInstall
 * must be called on return to retry.
 */
package xyz.dalrinix.app.data

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.URLUtil
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject

/**
 * Enfileira downloads no DownloadManager do Android, trata a conclusão e entrega os APKs de mods
 * ao instalador do sistema.
 *
 * Os ids enfileirados aqui (com slug e nome, no caso de mods) ficam em SharedPreferences, para que
 * a conclusão seja reconhecida mesmo por um processo posterior.
 */
class DownloadCoordinator(private val context: Context) {

    private val downloadManager = context.getSystemService(DownloadManager::class.java)
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Completed mod downloads are recorded here as pending, keyed by the package name read from
     * inside the APK.
     */
    private val modsStore = InstalledModsStore(context)

    /** Download iniciado por uma página (Loja ou Downloads). Lança exceção se não puder enfileirar. */
    fun enqueue(url: String, userAgent: String, contentDisposition: String, mimeType: String): Long {
        // guessFileName derives the name from Content-Disposition, the URL and the MIME type. The
        // same name becomes the notification title and the file name in the public Downloads
        // folder.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val request = novaRequisicao(url, fileName, mimeType)
            .addRequestHeader("User-Agent", userAgent)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        // The empty record marks a page download, which onDownloadComplete only reports and never
        // sends to the installer.
        return lembrar(downloadManager.enqueue(request), "")
    }

    /** APK de mod pedido pelo app web; slug e nome são guardados para a conclusão. */
    fun enqueueDoApp(url: String, filename: String, slug: String, name: String): Long {
        val request = novaRequisicao(url, filename, APK_MIME)
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, filename)
        val mod = JSONObject().put("slug", slug).put("name", name)
        return lembrar(downloadManager.enqueue(request), mod.toString())
    }

    /** Mensagem para o usuário sobre o download [id], ou null quando o id não é deste app. */
    fun onDownloadComplete(id: Long): String? {
        // Only ids stored by lembrar have a record. Any other broadcast id returns null, so
        // downloads queued elsewhere produce no message.
        val registro = preferences.getString(chave(id), null) ?: return null
        // The key is removed before anything else, so a repeated completion broadcast for the same
        // id returns null the second time.
        preferences.edit().remove(chave(id)).apply()

        // The default is STATUS_FAILED, so an id that the query no longer finds (null or empty
        // cursor) is reported as a failure.
        var status = DownloadManager.STATUS_FAILED
        var localUri: String? = null
        downloadManager.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
            }
        }
        if (status != DownloadManager.STATUS_SUCCESSFUL) return "O download falhou. Tente de novo."
        // Downloads started by a page are only reported; mod APKs go on to the installer.
        if (registro.isEmpty()) return "Download concluído."

        // COLUMN_LOCAL_URI holds a file URI. Its path is the form that getPackageArchiveInfo and
        // File need.
        val caminho = localUri?.let { Uri.parse(it).path } ?: return "Download concluído, mas o arquivo não foi encontrado."
        // A file that parses as an APK yields its package name, e.g. "com.corrida". Anything else
        // stops here with a message, and nothing is registered.
        val pacote = context.packageManager.getPackageArchiveInfo(caminho, 0)?.packageName
            ?: return "Download concluído, mas o arquivo não é um APK válido."
        val mod = JSONObject(registro)
        // The mod is registered as pending before the installer opens, so the entry exists even
        // when installation waits for the permission.
        modsStore.registrarPendente(pacote, mod.optString("slug"), mod.optString("name"))
        // A null from instalarArquivo means the installer opened, which maps to the confirmation
        // prompt. Any other string is passed through as the message.
        return instalarArquivo(caminho) ?: "Download concluído. Confirme a instalação do mod."
    }

    /**
     * Abre o instalador do sistema para o APK. Null = instalador aberto; senão, o motivo.
     * Sem permissão para instalar apps, guarda o arquivo e abre a configuração dessa permissão;
     * [resumePendingInstall] retoma a instalação na volta.
     */
    fun instalarArquivo(apkPath: String): String? {
        // Accepts either a plain path or a file URI string. Uri.parse on a plain path gives back
        // that path, and the fallback covers a null path.
        val arquivo = File(Uri.parse(apkPath).path ?: apkPath)
        if (!arquivo.isFile) return "Arquivo do mod não encontrado."
        // Without install permission, the path is kept under KEY_INSTALACAO_PENDENTE and this
        // package's unknown-sources settings page is opened. If opening it throws, the error is
        // swallowed and the same message is still returned.
        if (!context.packageManager.canRequestPackageInstalls()) {
            preferences.edit().putString(KEY_INSTALACAO_PENDENTE, arquivo.path).apply()
            val configuracao = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            )
            runCatching { context.startActivity(configuracao) }
            return "Permita que a LEGIT instale apps e volte para concluir a instalação."
        }
        return runCatching {
            // The authority is the package name plus ".fileprovider". The read grant lets the
            // installer open the resulting content URI.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", arquivo)
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, APK_MIME)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
            // Null signals that the installer opened. Any exception from the provider or from
            // startActivity becomes the "no installer" message.
            null
        }.getOrElse { "Não encontrei um instalador para este arquivo." }
    }

    /** Na volta ao app: instala o arquivo pendente, se já houver permissão. Null = nada a fazer. */
    fun resumePendingInstall(): String? {
        val caminho = preferences.getString(KEY_INSTALACAO_PENDENTE, null) ?: return null
        // While permission is still missing, the pending path is kept so a later resume can try
        // again. It is removed only once an install is actually attempted.
        if (!context.packageManager.canRequestPackageInstalls()) return null
        preferences.edit().remove(KEY_INSTALACAO_PENDENTE).apply()
        return instalarArquivo(caminho)
    }

    private fun novaRequisicao(url: String, fileName: String, mimeType: String): DownloadManager.Request {
        val request = DownloadManager.Request(Uri.parse(url))
            .setMimeType(mimeType)
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // Cookies that the WebView holds for this URL are sent along, so DownloadManager requests
        // the file with the same cookies as the page.
        CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
        return request
    }

    private fun lembrar(id: Long, registro: String): Long {
        preferences.edit().putString(chave(id), registro).apply()
        return id
    }

    /**
     * Id 42, for example, becomes the key "download_42".
     */
    private fun chave(id: Long) = "download_$id"

    private companion object {
        const val PREFERENCES_NAME = "legit_downloads"
        const val KEY_INSTALACAO_PENDENTE = "instalacao_pendente"
        const val APK_MIME = "application/vnd.android.package-archive"
    }
}
