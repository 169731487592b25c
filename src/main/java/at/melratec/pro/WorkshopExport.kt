/*
 * Moves workshop bytes out of and into the app through Android intents. share writes the bytes to
 * a cache file and offers its content URI to a chooser. saveAs stashes the name and bytes and
 * launches the system create-document picker. onResult then writes to the chosen URI on a single
 * background thread and reports on the main thread. pickImport and onResult pass an opened
 * document to WorkshopImportFlow, so the host activity must forward its activity results to
 * onResult.
 */
package at.melratec.pro

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.File
import java.util.concurrent.Executors

object WorkshopExport {
    const val AUTHORITY = "at.melratec.pro.export"
    const val DOCUMENT_NAME = "MelraTec-Schaltung.empworkbench"; const val PDF_NAME = "MelraTec-Schaltbild.pdf"
    /**
     * A daemon thread does not keep the process alive. Having one thread means saves are written
     * one after another.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "Werkstatt-Dateien").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    const val REQUEST_IMPORT = 4701; const val REQUEST_SAVE = 4702
    /**
     * Holds one save at a time. A second saveAs before the first result replaces it, and onResult
     * clears it whatever the outcome.
     */
    @Volatile private var pendingSave: Pair<String, ByteArray>? = null
    @Volatile private var saveReply: ((String) -> Unit)? = null
    /**
     * Any other suffix, including .empworkbench, is labelled application/json.
     */
    fun mime(name: String) = when { name.endsWith(".pdf") -> "application/pdf"; name.endsWith(".svg") -> "image/svg+xml"; name.endsWith(".csv") -> "text/csv"; else -> "application/json" }
    fun cache(context: Context, name: String, bytes: ByteArray): Uri { val directory = File(context.cacheDir, "export").apply { mkdirs() }; val temp = File(directory, "$name.part").apply { writeBytes(bytes) }; val final = File(directory, name); if (!temp.renameTo(final)) { final.delete(); check(temp.renameTo(final)) { "Datei nicht vorbereitet" } }; return Uri.parse("content://$AUTHORITY/$name") }
    /**
     * Writes the cache file on the calling thread. The URI goes both as EXTRA_STREAM and as
     * clipData, so the read-grant flag covers it.
     */
    fun share(activity: Activity, name: String, bytes: ByteArray) { val uri = cache(activity, name, bytes); activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType(mime(name)).putExtra(Intent.EXTRA_STREAM, uri).apply { clipData = ClipData.newRawUri(name, uri) }.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),"Teilen")) }
    fun saveAs(activity: Activity,name:String,bytes:ByteArray,reply:(String)->Unit){pendingSave=name to bytes;saveReply=reply;val creator=Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime(name)).putExtra(Intent.EXTRA_TITLE,name);activity.startActivityForResult(creator,REQUEST_SAVE)}
    fun pickImport(activity:Activity){activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),REQUEST_IMPORT)}
    /**
     * Returns true for its two request codes and false for any other, so callers can tell whether
     * the result was consumed.
     */
    fun onResult(activity:Activity,request:Int,result:Int,data:Intent?):Boolean=when(request){
        // A cancelled result or one without a URI is consumed silently.
        REQUEST_IMPORT->{data?.data?.let{if(result==Activity.RESULT_OK)WorkshopImportFlow.received(activity,it)};true}
        // Pending state is read and cleared first, so a cancel drops the bytes. The resolver and
        // application context are taken before the worker runs, so the write never touches the
        // activity. Mode "wt" truncates existing content, and any exception becomes a message. The
        // reply, or a long toast if there is none, runs on the main thread.
        REQUEST_SAVE->{val save=pendingSave;val reply=saveReply;pendingSave=null;saveReply=null;val uri=data?.data;if(result==Activity.RESULT_OK&&uri!=null&&save!=null){val resolver=activity.contentResolver;val app=activity.applicationContext;worker.execute{val message=try{(resolver.openOutputStream(uri,"wt")!!).use{it.write(save.second)};when{save.first.endsWith(".pdf")->"Schaltbild als A4-PDF gespeichert.";save.first.endsWith(".svg")->"Schaltbild als SVG gespeichert.";save.first.endsWith(".csv")->"CSV gespeichert.";else->"Schaltungsdatei gespeichert."}}catch(e:Exception){"Nicht exportiert: ${e.message ?: "Die Datei konnte nicht geschrieben werden."}"};main.post{reply?.invoke(message)?:Toast.makeText(app,message,Toast.LENGTH_LONG).show()}}};true}
        else->false
    }
}
