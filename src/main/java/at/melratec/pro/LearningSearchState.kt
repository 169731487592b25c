/*
 * Caches, for one learner profile at a time, search topics and an index built from the bundled
 * catalog asset and formula data. Building and searching both run on one background daemon thread,
 * and results reach their callbacks through the main looper. With a single worker, queued loads
 * and searches run one after another in submission order.
 */
package at.melratec.pro

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonParser
import java.util.concurrent.Executors

/** Reuses the catalog and formula text across searches for the same learner profile. */
internal object LearningSearchState {
    class Data(
        val profile: LearnerProfile,
        val topics: List<LearningSearchIndex.SearchTopic>,
        val index: LearningSearchIndex,
    )

    var query: String = ""
    /**
     * Volatile so that ready() on the main thread sees a Data published by the worker thread.
     */
    @Volatile private var data: Data? = null
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "Lernsuche").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())

    /**
     * Only one profile is cached; asking for another returns null until require rebuilds and
     * replaces the cache.
     */
    fun ready(profile: LearnerProfile): Data? = data?.takeIf { it.profile == profile }

    /** Builds search text off the Main thread. */
    fun load(
        context: Context,
        catalog: Catalog,
        profile: LearnerProfile,
        done: (Data) -> Unit,
    ) {
        // On a cache hit, done runs at once on the caller's thread, without posting.
        ready(profile)?.let { done(it); return }
        val applicationContext = context.applicationContext
        worker.execute {
            val loaded = require(applicationContext, catalog, profile)
            main.post { done(loaded) }
        }
    }

    /**
     * Synchronized so that concurrent callers build once; a later caller finds the result through
     * the ready check.
     */
    @Synchronized
    fun require(context: Context, catalog: Catalog, profile: LearnerProfile): Data {
        ready(profile)?.let { return it }
        val raw = context.applicationContext.assets.open("learning-catalog.json")
            .bufferedReader().use { JsonParser.parseString(it.readText()).asJsonObject }
        // Limits the catalog's search topics to the ones Catalog offers for this profile.
        val available = catalog.topics(profile).map { it.id }.toSet()
        val topics = LearningSearchIndex.topics(raw, available)
        return Data(
            profile = profile,
            topics = topics,
            index = LearningSearchIndex(topics, Formulas.data(context)),
        ).also { data = it }
    }

    fun search(
        data: Data,
        query: String,
        kind: LearningSearchIndex.Kind?,
        done: (List<LearningSearchIndex.Entry>) -> Unit,
    ) {
        worker.execute {
            val result = data.index.search(query, kind)
            main.post { done(result) }
        }
    }
}
